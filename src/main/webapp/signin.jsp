<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Sign in</title></head>
<body>
<h1>Sign in</h1>
<form method="post" action="<c:url value='/signin'/>">
  <p><label>Username <input name="username"></label></p>
  <p><label>Password <input type="password" name="password"></label></p>
  <input type="hidden" name="signInTarget" value="<c:out value='${empty param.signInTarget ? "/status.jsp" : param.signInTarget}'/>">
  <p>
    <button type="submit">Sign in</button>
    <button type="submit" name="remember" value="on" formaction="<c:url value='/signin/remember'/>">Sign in and remember me</button>
    <button type="submit" formaction="<c:url value='/signin.action'/>">Sign in (Struts action)</button>
  </p>
</form>
<p><a href="<c:url value='/'/>">Back</a></p>
</body>
</html>
