<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="auth" uri="/WEB-INF/tld/authentication.tld" %>
<%@ taglib prefix="authz" uri="/WEB-INF/tld/authorization.tld" %>
<!DOCTYPE html>
<html>
<head><title>Sign-ins</title></head>
<body>
<h1>Sign-ins</h1>

<h2>Main identity</h2>
<auth:mainIdentity>
<p>Main identity <c:out value="${mainIdentity.id}"/> (sign-in <c:out value="${uniqueId}"/>):
  sign out <c:out value="${canSignOut}"/>, change password <c:out value="${canChangePassword}"/>,
  deregister <c:out value="${canDeregister}"/></p>
</auth:mainIdentity>

<h2>Your sign-ins</h2>
<ul>
<auth:signIns>
  <li class="<c:out value='${oddOrEven}'/>">Sign-in of <c:out value="${mainIdentity.id}"/>
    (identities<c:forEach var="i" items="${signInIdentities}"><c:out value=" ${i.id}"/></c:forEach>;
    <c:if test="${isActiveSignIn}">active; </c:if>signed in <c:out value="${signInTime}"/>)
    <c:if test="${canSwitchTo}"><a href="<c:url value='/switch'><c:param name='name' value='${uniqueId}'/></c:url>">switch to</a></c:if>
    <c:if test="${canSignOut}"><a href="<c:url value='/signout'><c:param name='name' value='${uniqueId}'/></c:url>">sign out</a></c:if>
    <c:if test="${canChangePassword}"><a href="<c:url value='/password.jsp'/>">change password</a></c:if>
    <c:if test="${canDeregister}"><form method="post" action="<c:url value='/deregister'/>"><input type="hidden" name="name" value="<c:out value='${uniqueId}'/>"><button type="submit">deregister</button></form></c:if>
  </li>
</auth:signIns>
</ul>

<h2>Sign in another way</h2>
<auth:signInMethods>
<form method="post" action="<c:url value='${signInUrl}'/>">
  <p>Method <c:out value="${signInDisplayName}"/> (context <c:out value="${signInUserContext}"/>,
    JAAS <c:out value="${signInJaasConfiguration}"/>):
    <input name="username"> <input type="password" name="password">
    <input type="hidden" name="signInTarget" value="/signins.jsp">
    <button type="submit">Sign in</button></p>
</form>
</auth:signInMethods>

<h2>Your identities (hidden ones only where you administer them)</h2>
<ul>
<c:forEach var="i" items="${auth:visibleIdentities(pageContext)}">
  <li>Identity <c:out value="${i.id}"/> (<c:out value="${i.type}"/>)
    roles:<c:forEach var="r" items="Guest,Personal,Institutional,Administrator,UserAdministrator"><c:if test="${authz:isIdentityInRole(pageContext, i, r)}"><c:out value=" ${r}"/></c:if></c:forEach></li>
</c:forEach>
</ul>
<p>All identities:<c:forEach var="i" items="${auth:allIdentities(pageContext)}"><c:out value=" ${i.id} (${auth:webIdentifier(i)})"/></c:forEach></p>
<p>Your roles:<c:forEach var="r" items="Guest,Personal,Institutional,Administrator,UserAdministrator"><c:if test="${authz:isUserInRole(pageContext, r)}"><c:out value=" ${r}"/></c:if></c:forEach></p>

<p><a href="<c:url value='/'/>">Back</a></p>
</body>
</html>
