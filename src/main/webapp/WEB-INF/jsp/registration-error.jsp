<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Error outcome of registration, registration details, deregistration and user administration,
     with the message the handler published. --%>
<!DOCTYPE html>
<html>
<head><title>Registration error</title></head>
<body>
<h1>Registration error</h1>
<c:if test="${not empty registrationErrorMessage}"><p>Message: <c:out value="${registrationErrorMessage}"/></p></c:if>
<c:if test="${not empty getRegistrationDetailsErrorMessage}"><p>Message: <c:out value="${getRegistrationDetailsErrorMessage}"/></p></c:if>
<c:if test="${not empty getUserAdministratorErrorMessage}"><p>Message: <c:out value="${getUserAdministratorErrorMessage}"/></p></c:if>
<p><a href="<c:url value='/'/>">Home</a></p>
</body>
</html>
