<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Institutional registration form (the fields of registration-config.xml, type "institutional"),
     posted to /register. The administrator signs in with the JAAS entry "acs" in the login context
     "i". New IP ranges wait for a user administrator (registration-management.properties). --%>
<!DOCTYPE html>
<html>
<head><title>Register an institution</title></head>
<body>
<h1>Register an institution</h1>
<form method="post" action="<c:url value='/register'/>">
  <input type="hidden" name="registrationtype" value="institutional">
  <input type="hidden" name="userctx" value="i,acs">
  <p><label>Organisation name <input name="organisationname"></label> (required)</p>
  <p><label>E-mail address <input name="email"></label> (required)</p>
  <p><label>Country <input name="country"></label></p>
  <h2>Administrator</h2>
  <p><label>Title <input name="title"></label></p>
  <p><label>First name <input name="firstname"></label></p>
  <p><label>Last name <input name="lastname"></label></p>
  <p><label>Username <input name="username"></label> (required)</p>
  <p><label>Password <input type="password" name="password"></label> (required)</p>
  <h2>Access for the institution's users (optional)</h2>
  <p><label>IP ranges, separated by ; (e.g. 10.1.2.*) <input name="ipaddress"></label></p>
  <p><label>External id <input name="externalid"></label></p>
  <p><label>Referring URL <input name="referringurl"></label></p>
  <p><label>Shared username <input name="authusername"></label>
    <label>its password <input type="password" name="authpassword"></label></p>
  <p><button type="submit">Register</button></p>
</form>
<p><a href="<c:url value='/registration/check'/>">Check a username, e-mail address or IP range</a> -
  <a href="<c:url value='/registration/personal'/>">Register a person</a> -
  <a href="<c:url value='/'/>">Back</a></p>
</body>
</html>
