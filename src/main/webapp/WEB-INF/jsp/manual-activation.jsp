<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Send the activation mail</title></head>
<body>
<h1>Send the activation mail</h1>
<c:if test="${not empty requestScope.errorMessage}">
  <p>Not sent: <c:out value="${requestScope.errorMessage}"/></p>
</c:if>
<form method="post" action="<c:url value='/registration/manual-activation'/>">
  <p><label>Customer id <input name="customerId" value="<c:out value='${param.customerId}'/>"></label></p>
  <p><label>Country code <input name="countryCode" value="<c:out value='${param.countryCode}'/>"></label></p>
  <p><label>Email address <input name="emailAddress" value="<c:out value='${param.emailAddress}'/>"></label></p>
  <p><button type="submit">Send</button></p>
</form>
<p><a href="<c:url value='/'/>">Back</a></p>
</body>
</html>
