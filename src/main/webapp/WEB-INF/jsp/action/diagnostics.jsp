<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Result of the Struts action diagnostics.action: the form, and for an item and identities the
     licences valid and rejected, the licensable items and, when asked, the timings in milliseconds.
     The timings are read first: reading the items may query the timed services again. --%>
<c:if test="${includePerformance}">
  <c:set var="itemsMedian" value="${licensableItemsMedianExecutionTime}"/>
  <c:set var="itemsUpper" value="${licensableItemsUpperExecutionTime}"/>
  <c:set var="propsMedian" value="${licensingPropertiesMedianExecutionTime}"/>
  <c:set var="propsUpper" value="${licensingPropertiesUpperExecutionTime}"/>
  <c:set var="resMedian" value="${resourceAncestorMedianExecutionTime}"/>
  <c:set var="resUpper" value="${resourceAncestorUpperExecutionTime}"/>
  <c:set var="licMedian" value="${licenceQueryMedianExecutionTime}"/>
  <c:set var="licUpper" value="${licenceQueryUpperExecutionTime}"/>
  <c:set var="totalMedian" value="${totalMedianExecutionTime}"/>
  <c:set var="totalUpper" value="${totalUpperExecutionTime}"/>
</c:if>
<c:set var="valid" value="${licences}"/>
<c:set var="rejected" value="${rejectedLicences}"/>
<c:set var="metastoreItems" value="${licensableMetastoreItems}"/>
<c:set var="acsItems" value="${licensableAcsItems}"/>
<c:set var="types" value="${licenceType}"/>
<c:set var="allTypes" value="<%= com.bridatro.licencing.LicenceType.values() %>"/>
<!DOCTYPE html>
<html>
<head><title>Access diagnostics</title></head>
<body>
<h1>Access diagnostics</h1>
<form method="get" action="<c:url value='/diagnostics.action'/>">
  <p><label>Item <input name="itemId" size="60" value="<c:out value='${itemId}'/>"></label></p>
  <p>Identities:
<c:forEach var="id" items="${identityId}">
    <input name="identityId" value="<c:out value='${id}'/>">
</c:forEach>
    <input name="identityId"></p>
  <p>Licence types (none: all):
<c:forEach var="t" items="${allTypes}">
    <c:set var="checked" value=""/>
    <c:forEach var="u" items="${types}"><c:if test="${u eq t}"><c:set var="checked" value="checked"/></c:if></c:forEach>
    <label><input type="checkbox" name="licenceType" value="${t}" ${checked}> <c:out value="${t}"/></label>
</c:forEach>
  </p>
  <p><label><input type="checkbox" name="includePerformance" value="true" ${includePerformance ? 'checked' : ''}> timings</label>
    <label>iterations <input name="iterations" size="4" value="<c:out value='${iterations}'/>"></label>
    <label>upper percentile <input name="upperPercentile" size="4" value="<c:out value='${upperPercentile}'/>"></label></p>
  <p><button type="submit">Check</button></p>
</form>

<c:if test="${valid != null}">
<h2>Licences valid for <c:out value="${itemId}"/></h2>
<ul>
<c:forEach var="l" items="${valid}">
  <li>Licence <c:out value="${l.id}"/>: <c:out value="${l.type}"/> of <c:out value="${l.identityId}"/> on <c:out value="${l.resourceId}"/>
    (<c:out value="${l.state}"/>, <c:out value="${l.validFrom}"/> to <c:out value="${l.validTo}"/>) <c:out value="${l.properties}"/></li>
</c:forEach>
</ul>

<h2>Licences rejected</h2>
<ul>
<c:forEach var="l" items="${rejected}">
  <li>Rejected <c:out value="${l.id}"/>: <c:out value="${l.type}"/> of <c:out value="${l.identityId}"/> on <c:out value="${l.resourceId}"/>
    (<c:out value="${l.state}"/>, <c:out value="${l.validFrom}"/> to <c:out value="${l.validTo}"/>) <c:out value="${l.properties}"/></li>
</c:forEach>
</ul>

<h2>Licensable items</h2>
<ul>
<c:forEach var="r" items="${metastoreItems}">
  <li>Metastore item <c:out value="${r.URI}"/></li>
</c:forEach>
<c:forEach var="r" items="${acsItems}">
  <li>ACS resource <c:out value="${r.id}"/>: <c:out value="${r.URI}"/>, <c:out value="${r.description}"/></li>
</c:forEach>
</ul>

<c:if test="${includePerformance}">
<h2>Timings (ms, <c:out value="${iterations}"/> iterations): median, <c:out value="${upperPercentile}"/>th percentile</h2>
<ul>
  <li>Metastore item queries: <c:out value="${itemsMedian}"/>, <c:out value="${itemsUpper}"/></li>
  <li>Licensing properties queries: <c:out value="${propsMedian}"/>, <c:out value="${propsUpper}"/></li>
  <li>ACS resource queries: <c:out value="${resMedian}"/>, <c:out value="${resUpper}"/></li>
  <li>Licence queries: <c:out value="${licMedian}"/>, <c:out value="${licUpper}"/></li>
  <li>Total: <c:out value="${totalMedian}"/>, <c:out value="${totalUpper}"/></li>
</ul>
</c:if>
</c:if>
<p><a href="<c:url value='/'/>">Back</a></p>
</body>
</html>
