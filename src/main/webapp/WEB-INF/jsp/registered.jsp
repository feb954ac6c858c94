<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Result of registration, update, deletion of a login (param done=deleted) and deregistration
     (done=deregistered). --%>
<c:set var="subject" value="${sessionScope['user.AuthenticatedSubject']}"/>
<!DOCTYPE html>
<html>
<head><title>Registration</title></head>
<body>
<c:choose>
  <c:when test="${param.done eq 'deregistered'}">
    <h1>Deregistered</h1>
    <p>The logins of the sign-in are removed and you are signed out of it.</p>
  </c:when>
  <c:when test="${param.done eq 'deleted'}">
    <h1>Login deleted</h1>
    <p>The <c:out value="${logintype}"/> login is deleted, or its deletion waits for a user administrator.</p>
  </c:when>
  <c:when test="${registrationUpdateStatus eq 'updated'}">
    <h1>Registration updated</h1>
  </c:when>
  <c:otherwise>
    <h1>Registered</h1>
    <p>Registration <c:out value="${registrationType}"/>: <c:out value="${registrationId}"/></p>
    <c:if test="${not empty identityDetails}">
      <p>A confirmation was mailed to <c:out value="${identityDetails.identityMap.properties.email}"/>.</p>
    </c:if>
  </c:otherwise>
</c:choose>
<p>Signed in as <c:out value="${subject.userPrincipal.id}"/></p>
<p><a href="<c:url value='/registration/details'/>">Your registration details</a> -
  <a href="<c:url value='/status.jsp'/>">Your sign-ins</a></p>
</body>
</html>
