<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Result of the Struts action signin.action: signed in (success) or not (error, failed=true) --%>
<c:set var="subject" value="${sessionScope['user.AuthenticatedSubject']}"/>
<!DOCTYPE html>
<html>
<head><title>Sign in</title></head>
<body>
<c:choose>
<c:when test="${param.failed}">
<h1>Sign-in failed</h1>
<p>Unknown username or wrong password.</p>
<p><a href="<c:url value='/signin.jsp'/>">Try again</a></p>
</c:when>
<c:otherwise>
<h1>Signed in</h1>
<p>Signed in as <c:out value="${subject.userPrincipal.id}"/> (<c:out value="${subject.userPrincipal.name}"/>)<c:if test="${newUser}">, a new user</c:if></p>
<ul>
<c:forEach var="s" items="${subject.signIns}">
  <li>Sign-in <c:out value="${s.userPrincipal.id}"/>:
    <a href="<c:url value='/profile.action'><c:param name='identityId' value='${s.userPrincipal.id}'/></c:url>">profile</a>
    - <a href="<c:url value='/signout.action'><c:param name='name' value='${s.id}'/></c:url>">sign out</a></li>
</c:forEach>
</ul>
<p><a href="<c:url value='/diagnostics.action'/>">Access diagnostics</a>
  - <a href="<c:url value='/signout.action'/>">Sign out of everything</a></p>
</c:otherwise>
</c:choose>
<p><a href="<c:url value='/'/>">Back</a></p>
</body>
</html>
