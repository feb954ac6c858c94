<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Sign-in failed</title></head>
<body>
<h1>Sign-in failed</h1>
<p>Message: <c:out value="${param.authentication}"/></p>
<p><a href="<c:url value='/signin.jsp'><c:if test="${not empty requestScope.loginReturnUrl}"><c:param name='signInTarget' value='${requestScope.loginReturnUrl}'/></c:if></c:url>">Try again</a></p>
</body>
</html>
