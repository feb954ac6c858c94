<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="subject" value="${sessionScope['user.AuthenticatedSubject']}"/>
<!DOCTYPE html>
<html>
<head><title>Activate your account</title></head>
<body>
<h1>Activate your account</h1>
<p>Account: <c:out value="${subject.userPrincipal.id}"/> (<c:out value="${subject.userPrincipal.name}"/>)</p>
<c:if test="${not empty requestScope.errorMessage}">
  <p>Not activated: <c:out value="${requestScope.errorMessage}"/></p>
</c:if>
<h2>Choose a username and password</h2>
<form method="post" action="<c:url value='/registration/activate'/>">
  <p><label>Username <input name="newUsername"></label></p>
  <p><label>Password <input type="password" name="newPassword"></label></p>
  <p><button type="submit">Activate</button></p>
</form>
<h2>Or use the username and password you already have</h2>
<form method="post" action="<c:url value='/registration/activate'/>">
  <p><label>Username <input name="username"></label></p>
  <p><label>Password <input type="password" name="password"></label></p>
  <p><button type="submit">Activate with this account</button></p>
</form>
</body>
</html>
