<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The sign-in hand-off to registration: the sign-in handler's request attributes become the
     parameters signinname and userctx ("ctx" or "ctx,jaasConfig") of the registration form. --%>
<c:set var="ctx" value="${requestScope['SignInHandler.registrationContext']}"/>
<c:set var="jaas" value="${requestScope['SignInHandler.registrationJaasConfig']}"/>
<!DOCTYPE html>
<html>
<head><title>Complete your registration</title></head>
<body>
<h1>Complete your registration</h1>
<p>Your profile is incomplete: <c:out value="${requestScope['SignInHandler.unregisteredIdentity'].name}"/></p>
<form method="post" action="<c:url value='/register'/>">
  <input type="hidden" name="signinname" value="<c:out value="${requestScope['SignInHandler.signInName']}"/>">
  <input type="hidden" name="userctx" value="<c:out value="${empty jaas ? ctx : ctx.concat(',').concat(jaas)}"/>">
  <p><button type="submit">Continue</button></p>
</form>
</body>
</html>
