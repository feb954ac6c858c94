<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="acl" uri="/WEB-INF/tld/accesscontrol.tld" %>
<!DOCTYPE html>
<html>
<head><title>Licences</title></head>
<body>
<h1>Licences</h1>

<form method="get" action="<c:url value='/licences.jsp'/>">
  <p><label>Items (e.g. journal/j2, or absolute) <input name="item"> <input name="item"> <input name="item"></label>
    <label>content type of the first <input name="type"></label>
    <button type="submit">Show</button></p>
</form>

<c:set var="items" value=""/>
<c:forEach var="i" items="${paramValues.item}"><c:if test="${not empty i}"><c:set var="items" value="${items}${empty items ? '' : ','}${i}"/></c:if></c:forEach>
<c:if test="${not empty items}">
<h2>Your licences for the items</h2>
<ul>
<acl:licences resourceIds="${items}" checkFreeContentResourceId="${items}" checkFreeContentTypes="${param.type}">
  <li>Item <c:out value="${resourceId}"/>: <c:out value="${empty licenceType ? 'no licence' : licenceType}"/>
    <c:forEach var="l" items="${allLicences}">[<c:out value="${l.id} ${l.type} ${l.properties.freeType} of ${l.identityId}"/>]</c:forEach></li>
</acl:licences>
</ul>
</c:if>

<h2>Your contracts</h2>
<ul>
<c:choose>
  <c:when test="${not empty param.service}">
    <acl:contracts service="${param.service}"><li>Contract <c:out value="${licence.id} on ${licence.resourceId} for ${licence.propertyMap.service}"/></li></acl:contracts>
  </c:when>
  <c:otherwise>
    <acl:contracts><li>Contract <c:out value="${licence.id} on ${licence.resourceId} for ${licence.propertyMap.service}"/></li></acl:contracts>
  </c:otherwise>
</c:choose>
</ul>

<acl:isAuthorized service="diagnostics">
<h2>Diagnostics</h2>
<p>You hold a contract for the licence diagnostics service: <a href="<c:url value='/diagnostics.action'/>">check the licences of an item</a>.</p>
</acl:isAuthorized>

<p><a href="<c:url value='/'/>">Back</a></p>
</body>
</html>
