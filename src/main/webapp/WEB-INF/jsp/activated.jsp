<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="subject" value="${sessionScope['user.AuthenticatedSubject']}"/>
<!DOCTYPE html>
<html>
<head><title>Account activated</title></head>
<body>
<h1>Account activated</h1>
<p>Signed in as: <c:out value="${subject.userPrincipal.id}"/> (<c:out value="${subject.userPrincipal.name}"/>;
  logins<c:forEach var="l" items="${subject.activeSignIn.acsLoginIds}"><c:out value=" ${l}"/></c:forEach>)</p>
<p><a href="<c:url value='/status.jsp'/>">Your sign-ins</a></p>
</body>
</html>
