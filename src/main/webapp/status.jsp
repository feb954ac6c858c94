<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.bridatro.user.Role" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="subject" value="${sessionScope['user.AuthenticatedSubject']}"/>
<!DOCTYPE html>
<html>
<head><title>Your sign-ins</title></head>
<body>
<h1>Your sign-ins</h1>
<p>Active identity (caller principal): <c:out value="${subject.userPrincipal.id}"/>
  (<c:out value="${subject.userPrincipal.type}"/>, <c:out value="${subject.userPrincipal.name}"/>)</p>
<p>Can change password: <c:out value="${subject.hasFeature(subject.userPrincipal, 'ChangePassword')}"/></p>

<h2>Roles</h2>
<ul>
<c:forEach var="role" items="${Role.values()}">
  <c:if test="${subject.isUserInRole(role)}">
    <li>Role <c:out value="${role}"/>:
      <c:forEach var="i" items="${subject.identities}"><c:if test="${subject.isUserInRole(role, i)}"><c:out value=" ${i.id}"/></c:if></c:forEach>
    </li>
  </c:if>
</c:forEach>
</ul>

<h2>Sign-ins</h2>
<ul>
<c:forEach var="s" items="${subject.signIns}">
  <li>Sign-in <c:out value="${s.userPrincipal.id}"/> (logins<c:forEach var="l" items="${s.acsLoginIds}"><c:out value=" ${l}"/></c:forEach>)
    (identities<c:forEach var="i" items="${s.principals}"><c:out value=" ${i.id}"/></c:forEach>)
    <c:choose>
      <c:when test="${s.id eq subject.activeSignIn.id}">(active)</c:when>
      <c:otherwise><a href="<c:url value='/switch'><c:param name='name' value='${s.id}'/></c:url>">make active</a></c:otherwise>
    </c:choose>
    - <a href="<c:url value='/signout'><c:param name='name' value='${s.id}'/></c:url>">sign out</a>
  </li>
</c:forEach>
</ul>
<p><a href="<c:url value='/'/>">Back</a></p>
</body>
</html>
