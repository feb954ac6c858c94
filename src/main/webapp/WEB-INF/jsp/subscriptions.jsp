<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Your subscriptions</title></head>
<body>
<h1>Subscriptions of <c:out value="${primaryIdent.name}"/></h1>
<h2>Current subscriptions</h2>
<ul>
<c:forEach var="title" items="${subscribedTitles}">
  <li>Subscription <c:out value="${title}"/>: <c:out value="${subscribedProducts[title]}"/>
    (licence <c:out value="${subscriptions[title].id}"/> of <c:out value="${subscriptions[title].identityId}"/>)</li>
</c:forEach>
</ul>
<h2>Ex-subscriptions</h2>
<ul>
<c:forEach var="title" items="${exSubscribedTitles}">
  <li>Ex-subscription <c:out value="${title}"/>: <c:out value="${subscribedProducts[title]}"/>
    (licence <c:out value="${exSubscriptions[title].id}"/> of <c:out value="${exSubscriptions[title].identityId}"/>)</li>
</c:forEach>
</ul>
<p><a href="<c:url value='/status.jsp'/>">Your sign-ins</a></p>
</body>
</html>
