<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Result "unauthorized" of the Struts actions --%>
<% response.setStatus(HttpServletResponse.SC_FORBIDDEN); %>
<!DOCTYPE html>
<html>
<head><title>Not allowed</title></head>
<body>
<h1>Not allowed</h1>
<p>You are not allowed to do this.</p>
<p><a href="<c:url value='/signin.jsp'/>">Sign in</a> - <a href="<c:url value='/'/>">Back</a></p>
</body>
</html>
