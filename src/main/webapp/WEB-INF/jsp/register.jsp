<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Personal registration form (the fields of registration-config.xml, type "personal"), posted to
     /register. It is also the sign-in hand-off to registration: the sign-in handler's request
     attributes become the parameters signinname and userctx ("ctx" or "ctx,jaasConfig"). Without a
     hand-off, the new user signs in with the JAAS entry "acs" in the login context "i". --%>
<c:set var="ctx" value="${requestScope['SignInHandler.registrationContext']}"/>
<c:set var="jaas" value="${requestScope['SignInHandler.registrationJaasConfig']}"/>
<!DOCTYPE html>
<html>
<head><title>Register</title></head>
<body>
<c:choose>
  <c:when test="${not empty ctx}">
    <%-- read by the sign-in handler (a second sign-in goes on to "next"), removed by /register --%>
    <c:set var="com.bridatro.registration.handler.RegistrationInProgress" value="${true}" scope="session"/>
    <h1>Complete your registration</h1>
    <p>Your profile is incomplete: <c:out value="${requestScope['SignInHandler.unregisteredIdentity'].name}"/></p>
  </c:when>
  <c:otherwise><h1>Register</h1></c:otherwise>
</c:choose>
<form method="post" action="<c:url value='/register'/>">
  <input type="hidden" name="registrationtype" value="personal">
  <c:choose>
    <c:when test="${not empty ctx}">
      <input type="hidden" name="signinname" value="<c:out value="${requestScope['SignInHandler.signInName']}"/>">
      <input type="hidden" name="userctx" value="<c:out value="${empty jaas ? ctx : ctx.concat(',').concat(jaas)}"/>">
    </c:when>
    <c:otherwise><input type="hidden" name="userctx" value="i,acs"></c:otherwise>
  </c:choose>
  <p><label>E-mail address <input name="email"></label> (required)</p>
  <p><label>Title <input name="title"></label></p>
  <p><label>First name <input name="firstname"></label></p>
  <p><label>Last name <input name="lastname"></label></p>
  <p><label>Username <input name="username"></label> (required)</p>
  <p><label>Password <input type="password" name="password"></label> (required)</p>
  <p><button type="submit">Register</button></p>
</form>
<p><a href="<c:url value='/registration/check'/>">Check a username, e-mail address or IP range</a> -
  <a href="<c:url value='/registration/institutional'/>">Register an institution</a> -
  <a href="<c:url value='/'/>">Back</a></p>
</body>
</html>
