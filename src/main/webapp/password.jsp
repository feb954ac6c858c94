<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="subject" value="${sessionScope['user.AuthenticatedSubject']}"/>
<!DOCTYPE html>
<html>
<head><title>Change password</title></head>
<body>
<h1>Change password</h1>
<c:if test="${not empty requestScope['passwordChange.error']}">
  <p>Password not changed: <c:out value="${requestScope['passwordChange.error']}"/></p>
</c:if>
<form method="post" action="<c:url value='/password'/>">
  <p><label>Sign-in
    <select name="name">
      <c:forEach var="s" items="${subject.signIns}">
        <c:if test="${not empty s.acsLoginIds}">
          <option value="<c:out value='${s.id}'/>" <c:if test="${s.id eq subject.activeSignIn.id}">selected</c:if>><c:out value="${s.userPrincipal.id} ${s.acsLoginIds}"/></option>
        </c:if>
      </c:forEach>
    </select></label></p>
  <p><label>Old password <input type="password" name="oldPassword"></label></p>
  <p><label>New password <input type="password" name="newPassword"></label></p>
  <p><button type="submit">Change password</button></p>
</form>
<p><a href="<c:url value='/'/>">Back</a></p>
</body>
</html>
