<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Result of the Struts actions profile.action (view) and profile-update.action (update, updated=true):
     the form of the profile fields that the action maps to ACS identity properties --%>
<!DOCTYPE html>
<html>
<head><title>Profile</title></head>
<body>
<h1>Profile of <c:out value="${identityId}"/></h1>
<c:if test="${param.updated}"><p>Your profile has been saved.</p></c:if>
<form method="post" action="<c:url value='/profile-update.action'/>">
  <input type="hidden" name="identityId" value="<c:out value='${identityId}'/>">
<c:forEach var="field" items="${profile}">
  <p><label><c:out value="${field.key}"/>: <input name="profile['<c:out value='${field.key}'/>']" value="<c:out value='${field.value}'/>"></label></p>
</c:forEach>
  <p><button type="submit">Save</button></p>
</form>
<p><a href="<c:url value='/'/>">Back</a></p>
</body>
</html>
