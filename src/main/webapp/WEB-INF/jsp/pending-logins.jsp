<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- User administration: the pending username (/useradmin/username) or IP range
     (/useradmin/ipaddress) logins, pendingRegistrationDetails, to approve or reject. --%>
<c:set var="logintype" value="${fn:endsWith(requestScope['javax.servlet.forward.servlet_path'], 'username') ? 'username' : 'ipaddress'}"/>
<!DOCTYPE html>
<html>
<head><title>Pending logins</title></head>
<body>
<h1>Pending <c:out value="${logintype eq 'username' ? 'usernames' : 'IP ranges'}"/></h1>
<form method="post" action="<c:url value='/useradmin/approve'/>">
  <input type="hidden" name="logintype" value="${logintype}">
  <ul>
  <c:forEach var="l" items="${pendingRegistrationDetails}">
    <li><label><input type="checkbox" name="selectbox" value="<c:out value='${l.loginId}'/>">
      Login <c:out value="${l.loginId}: ${logintype eq 'username' ? l.username : l.ipaddress} (${l.state})"/>
      <c:if test="${not empty l.newValue}"> change to <c:out value="${l.newValue}"/></c:if>
      <c:if test="${not empty l.deleteRequested}"> delete</c:if>
      of <c:out value="${l.identityId}, ${l.name} <${l.email}>"/></label></li>
  </c:forEach>
  </ul>
  <c:if test="${empty pendingRegistrationDetails}"><p>None pending.</p></c:if>
  <p><label>Comments (for a rejection) <input name="comments"></label></p>
  <p>
    <button type="submit">Approve</button>
    <button type="submit" formaction="<c:url value='/useradmin/reject'/>">Reject</button>
  </p>
</form>
<p><a href="<c:url value='/useradmin/username'/>">Pending usernames</a> -
  <a href="<c:url value='/useradmin/ipaddress'/>">Pending IP ranges</a> -
  <a href="<c:url value='/status.jsp'/>">Your sign-ins</a></p>
</body>
</html>
