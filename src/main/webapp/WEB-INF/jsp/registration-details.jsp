<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Registration details of the signed-in identity (registrationDetails, keyed by form input names)
     in the update form, posted to /register. For an institution also its IP ranges (added or
     deleted); /registration/update/admin (institutional_update "admin") shows only the organisation
     and administrator, /registration/update/auth ("auth") only the IP ranges. Also the
     deregistration form. --%>
<c:set var="subject" value="${sessionScope['user.AuthenticatedSubject']}"/>
<c:set var="d" value="${registrationDetails}"/>
<c:set var="userctx" value="${empty sessionScope.LastLoggedInUserContext ? 'i' : sessionScope.LastLoggedInUserContext}"/>
<c:set var="institution" value="${subject.userPrincipal.type eq 'INSTITUTION'}"/>
<!DOCTYPE html>
<html>
<head><title>Your registration</title></head>
<body>
<h1>Registration of <c:out value="${d.identityid}"/></h1>
<c:if test="${institutional_update ne 'auth'}">
<form method="post" action="<c:url value='/register'/>">
  <input type="hidden" name="registrationtype" value="${institution ? 'institutional' : 'personal'}">
  <input type="hidden" name="userctx" value="<c:out value='${userctx}'/>">
  <input type="hidden" name="updateflag" value="true">
  <input type="hidden" name="identityid" value="<c:out value='${d.identityid}'/>">
  <c:if test="${institution}">
    <input type="hidden" name="adminupdate" value="true">
    <input type="hidden" name="admloginid" value="<c:out value='${d.admloginid}'/>">
    <input type="hidden" name="adminusrname" value="<c:out value='${d.adminusrname}'/>">
    <p><label>Organisation name <input name="organisationname" value="<c:out value='${d.organisationname}'/>"></label></p>
    <p><label>Country <input name="country" value="<c:out value='${d.country}'/>"></label></p>
  </c:if>
  <p><label>E-mail address <input name="email" value="<c:out value='${d.email}'/>"></label></p>
  <p><label>Title <input name="title" value="<c:out value='${d.title}'/>"></label></p>
  <p><label>First name <input name="firstname" value="<c:out value='${d.firstname}'/>"></label></p>
  <p><label>Last name <input name="lastname" value="<c:out value='${d.lastname}'/>"></label></p>
  <c:choose>
    <c:when test="${institution}">
      <p>Administrator <c:out value="${d.adminusrname}"/>:
        <label>old password <input type="password" name="oldadminpassword"></label>
        <label>new password <input type="password" name="newadminpassword"></label></p>
    </c:when>
    <c:when test="${not empty d.loginid}">
      <input type="hidden" name="loginid" value="<c:out value='${d.loginid}'/>">
      <p><label>Username <input name="username" value="<c:out value='${d.username}'/>"></label></p>
      <p><label>Old password <input type="password" name="oldpassword"></label>
        <label>new password <input type="password" name="password"></label></p>
    </c:when>
  </c:choose>
  <p><button type="submit">Update</button></p>
</form>
</c:if>
<c:if test="${institution and institutional_update ne 'admin'}">
  <h2>IP ranges</h2>
  <ul>
  <c:forEach var="ip" items="${d.oldipaddresses}">
    <li>IP range <c:out value="${ip.ipaddress} (${ip.state})"/>
      <c:if test="${not empty ip.newValue}"> change to <c:out value="${ip.newValue}"/> requested</c:if>
      <c:if test="${not empty ip.deleteRequested}"> deletion requested</c:if>
      <c:if test="${not empty ip.comments}"> - <c:out value="${ip.comments}"/></c:if>
      <form method="post" action="<c:url value='/register/delete'/>" style="display:inline">
        <input type="hidden" name="registrationtype" value="institutional">
        <input type="hidden" name="userctx" value="<c:out value='${userctx}'/>">
        <input type="hidden" name="logintype" value="ipaddress">
        <input type="hidden" name="loginid" value="<c:out value='${ip.loginId}'/>">
        <button type="submit">Delete</button>
      </form></li>
  </c:forEach>
  </ul>
  <form method="post" action="<c:url value='/register'/>">
    <input type="hidden" name="registrationtype" value="institutional">
    <input type="hidden" name="userctx" value="<c:out value='${userctx}'/>">
    <input type="hidden" name="updateflag" value="true">
    <input type="hidden" name="authupdate" value="true">
    <input type="hidden" name="identityid" value="<c:out value='${d.identityid}'/>">
    <p><label>New IP range <input name="newipaddress"></label> <button type="submit">Add</button></p>
  </form>
  <p><a href="<c:url value='/registration/update/admin'/>">Organisation and administrator</a> -
    <a href="<c:url value='/registration/update/auth'/>">IP ranges</a></p>
</c:if>
<c:if test="${not institution and not empty d.loginid}">
  <form method="post" action="<c:url value='/register/delete'/>">
    <input type="hidden" name="userctx" value="<c:out value='${userctx}'/>">
    <input type="hidden" name="logintype" value="username">
    <input type="hidden" name="loginid" value="<c:out value='${d.loginid}'/>">
    <p><button type="submit">Delete the login <c:out value="${d.username}"/></button></p>
  </form>
</c:if>
<h2>Deregister</h2>
<form method="post" action="<c:url value='/deregister'/>">
  <p><label>Remove the logins of the sign-in
    <select name="name">
      <c:forEach var="s" items="${subject.signIns}">
        <c:if test="${not empty s.acsLoginIds}">
          <option value="<c:out value='${s.id}'/>" <c:if test="${s.id eq subject.activeSignIn.id}">selected</c:if>><c:out value="${s.userPrincipal.id} ${s.acsLoginIds}"/></option>
        </c:if>
      </c:forEach>
    </select></label>
    <button type="submit">Deregister</button></p>
</form>
<p><a href="<c:url value='/status.jsp'/>">Your sign-ins</a></p>
</body>
</html>
