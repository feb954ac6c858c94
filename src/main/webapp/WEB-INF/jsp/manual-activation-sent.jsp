<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Activation mail sent</title></head>
<body>
<h1>Activation mail sent</h1>
<p>The activation mail for customer <c:out value="${param.customerId}"/> was sent to <c:out value="${param.emailAddress}"/>.</p>
<p><a href="<c:url value='/'/>">Back</a></p>
</body>
</html>
