<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="auth" uri="/WEB-INF/tld/authentication.tld" %>
<%@ taglib prefix="authz" uri="/WEB-INF/tld/authorization.tld" %>
<!DOCTYPE html>
<html>
<head><title>Administration</title></head>
<body>
<h1>Administration</h1>
<p>Identities you administer:<c:forEach var="i" items="${auth:allIdentities(pageContext)}"><c:if test="${authz:isIdentityInRole(pageContext, i, 'Administrator')}"><c:out value=" ${i.id}"/></c:if></c:forEach></p>
<p><a href="<c:url value='/'/>">Back</a></p>
</body>
</html>
