<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Welcome</title></head>
<body>
<h1>Welcome</h1>
<ul>
  <li><a href="<c:url value='/signin.jsp'/>">Sign in</a></li>
  <li><a href="<c:url value='/status.jsp'/>">Your sign-ins, identity and roles</a></li>
  <li><a href="<c:url value='/home'/>">Your home page</a></li>
  <li><a href="<c:url value='/password.jsp'/>">Change your password</a></li>
  <li><a href="<c:url value='/signout'/>">Sign out of everything</a></li>
</ul>
</body>
</html>
