<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Activation failed</title></head>
<body>
<h1>Activation failed</h1>
<c:choose>
  <c:when test="${param.reason eq 'activated'}"><p>This account is already activated.</p></c:when>
  <c:otherwise><p>The activation mail could not be sent.</p></c:otherwise>
</c:choose>
<p><a href="<c:url value='/'/>">Back</a></p>
</body>
</html>
