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
  <li><a href="<c:url value='/profile.action'><c:param name='identityId' value="${sessionScope['user.AuthenticatedSubject'].userPrincipal.id}"/></c:url>">Your profile</a> (Struts action)</li>
  <li><a href="<c:url value='/diagnostics.action'/>">Access diagnostics</a> (Struts action)</li>
  <li><a href="<c:url value='/signout.action'/>">Sign out of everything</a> (Struts action)</li>
  <li><a href="<c:url value='/registration/personal'/>">Register</a>
    (<a href="<c:url value='/registration/institutional'/>">an institution</a>)</li>
  <li><a href="<c:url value='/registration/details'/>">Your registration details</a></li>
  <li><a href="<c:url value='/password-reminder.jsp'/>">Forgot your password?</a></li>
  <li><a href="<c:url value='/useradmin/ipaddress'/>">Pending logins (user administrators)</a></li>
  <li><a href="<c:url value='/signins.jsp'/>">Your sign-ins and what each allows</a> (tags)</li>
  <li><a href="<c:url value='/licences.jsp'/>">Your licences and contracts</a> (tags)</li>
  <li><a href="<c:url value='/admin/'/>">Administration</a> (administrators)</li>
</ul>
</body>
</html>
