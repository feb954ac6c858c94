<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Field validation (/registration/validate): one form per field, since every parameter but
     userctx, registrationtype and identityid is checked. The result (param valid) is shown above. --%>
<!DOCTYPE html>
<html>
<head><title>Check registration fields</title></head>
<body>
<h1>Check registration fields</h1>
<c:if test="${not empty param.valid}">
  <p>Checked<c:forEach var="p" items="${param}"><c:if test="${p.key ne 'valid' and p.key ne 'userctx' and p.key ne 'registrationtype'}"><c:out value=" ${p.key}=${p.value}"/></c:if></c:forEach>:
    <c:out value="${param.valid eq 'true' ? 'available' : 'not available'}"/></p>
</c:if>
<form method="get" action="<c:url value='/registration/validate'/>">
  <input type="hidden" name="userctx" value="i"><input type="hidden" name="registrationtype" value="personal">
  <p><label>Username <input name="username"></label> <button type="submit">Check</button></p>
</form>
<form method="get" action="<c:url value='/registration/validate'/>">
  <input type="hidden" name="userctx" value="i"><input type="hidden" name="registrationtype" value="personal">
  <p><label>E-mail address of a person <input name="email"></label> <button type="submit">Check</button></p>
</form>
<form method="get" action="<c:url value='/registration/validate'/>">
  <input type="hidden" name="userctx" value="i"><input type="hidden" name="registrationtype" value="institutional">
  <p><label>E-mail address of an institution <input name="email"></label> <button type="submit">Check</button></p>
</form>
<form method="get" action="<c:url value='/registration/validate'/>">
  <input type="hidden" name="userctx" value="i"><input type="hidden" name="registrationtype" value="institutional">
  <p><label>IP ranges, separated by ; <input name="ipaddress"></label> <button type="submit">Check</button></p>
</form>
<p><a href="<c:url value='/registration/personal'/>">Register a person</a> -
  <a href="<c:url value='/registration/institutional'/>">Register an institution</a></p>
</body>
</html>
