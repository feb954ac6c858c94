<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Password reminder sent</title></head>
<body>
<h1>Password reminder sent</h1>
<p>Your sign-in details were mailed to the address of your registration.</p>
<p><a href="<c:url value='/signin.jsp'/>">Sign in</a></p>
</body>
</html>
