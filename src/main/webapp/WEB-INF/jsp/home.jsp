<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="subject" value="${sessionScope['user.AuthenticatedSubject']}"/>
<!DOCTYPE html>
<html>
<head><title>Home</title></head>
<body>
<h1>Home page: <c:out value="${param.role}"/></h1>
<p>Signed in as <c:out value="${subject.userPrincipal.name}"/></p>
<c:if test="${param.role eq 'administrator'}">
  <p>You administer <c:out value="${subject.userPrincipal.name}"/>.</p>
</c:if>
<p><a href="<c:url value='/status.jsp'/>">Your sign-ins</a></p>
</body>
</html>
