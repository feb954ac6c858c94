<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Password changed</title></head>
<body>
<h1>Password changed</h1>
<p><a href="<c:url value='/status.jsp'/>">Your sign-ins</a></p>
</body>
</html>
