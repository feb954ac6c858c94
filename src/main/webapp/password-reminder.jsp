<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Password reminder form, posted to /password-reminder; also its failure outcome (param failed). --%>
<!DOCTYPE html>
<html>
<head><title>Password reminder</title></head>
<body>
<h1>Password reminder</h1>
<c:if test="${param.failed eq 'true'}">
  <p>No reminder sent.
    <c:out value="${getRegistrationDetailsErrorMessage}"/><c:out value="${getThirdPartyErrorMessage}"/></p>
</c:if>
<form method="post" action="<c:url value='/password-reminder'/>">
  <p><label>E-mail address <input name="emailaddress" value="<c:out value='${param.emailaddress}'/>"></label></p>
  <p><label>or username <input name="username" value="<c:out value='${param.username}'/>"></label></p>
  <p><button type="submit">Mail my sign-in details</button></p>
</form>
<p><a href="<c:url value='/'/>">Back</a></p>
</body>
</html>
