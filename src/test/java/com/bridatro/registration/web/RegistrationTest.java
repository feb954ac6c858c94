/*
 * Drives the assembled web application over HTTP through a browser helper and checks both the
 * replies and the shared ACS store, with outgoing mail caught by one SMTP peer for the whole
 * class. That peer keeps every mail sent during the class, so assertMail looks for any matching
 * mail rather than the latest one, and each test uses its own addresses. Helpers post the
 * registration forms, then find the created identity and logins in the store by username or IP
 * range. The assertions can then check state the pages do not show.
 */
package com.bridatro.registration.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.ClassRule;
import org.junit.Test;

import com.bridatro.test.Browser;
import com.bridatro.test.Browser.Page;
import com.bridatro.test.SmtpPeer;
import com.bridatro.test.WebAppServer;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.ingenta.acs.core.values.ACSLogin;
import com.ingenta.acs.core.values.ACSLoginValue;
import com.ingenta.acs.core.values.DefaultACSLoginMatcher;

import stubs.acs.AcsStore;

/**
 * Registration, details, field validation, password reminder, deregistration, user
 * administration and login workflows over HTTP, with an SMTP peer on a free port. Each test makes
 * its own users (names starting "r12").
 */
public class RegistrationTest {

    @ClassRule
    public static final SmtpPeer SMTP = new SmtpPeer();

    private final WebAppServer app = WebAppServer.get();

    private final AcsStore store = AcsStore.getInstance();

    /** Waits for a mail with the subject to the address whose body holds all the texts. */
    private static void assertMail(String to, String subject, String... texts) throws Exception {
        // Polls up to 50 times at 100 ms, about five seconds, since mail may arrive after the
        // reply; each round rescans every mail received so far.
        for (int i = 0; i < 50; i++) {
            for (MimeMessage m : SMTP.received()) {
                String body = GreenMailUtil.getBody(m);
                boolean all = subject.equals(m.getSubject())
                        && to.equals(m.getRecipients(Message.RecipientType.TO)[0].toString());
                for (String t : texts) {
                    // Every text must appear in the same body.
                    all &= body.contains(t);
                }
                if (all) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no mail \"" + subject + "\" to " + to + " with " + Arrays.toString(texts));
    }

    /** Registers the person with the username (its password: username + "-pw") and e-mail address. */
    private static Page registerPerson(Browser b, String userctx, String username, String email, String... more) {
        // The password is the username plus -pw, which later sign-ins rely on.
        String[] form = { "registrationtype", "personal", "userctx", userctx, "email", email, "firstname", "Fay",
                "lastname", username, "username", username, "password", username + "-pw" };
        // Extra name/value pairs go after the standard form, e.g. signinname for the sign-in
        // hand-off.
        String[] all = new String[form.length + more.length];
        System.arraycopy(form, 0, all, 0, form.length);
        System.arraycopy(more, 0, all, form.length, more.length);
        return b.post("/register", all);
    }

    private static Page registerInstitution(Browser b, String username, String ipRanges) {
        // ipRanges may hold several ranges separated by ';', each becoming its own IP login.
        return b.post("/register", "registrationtype", "institutional", "userctx", "i,acs", "organisationname",
                "Org " + username, "email", username + "@inst.example.org", "username", username, "password",
                username + "-pw", "ipaddress", ipRanges);
    }

    /** The id of the identity that has the username, or null. */
    private String identityOf(String username) {
        ACSLoginValue t = new ACSLoginValue();
        // Looks up logins in context i, where these forms register usernames.
        t.setContext("i");
        t.setUsername(username);
        ACSLogin[] found = store.getLogins(new DefaultACSLoginMatcher(t));
        // The first matching login decides; null when the username is unused or its login was
        // deleted.
        return found.length == 0 ? null : found[0].getACSIdentity();
    }

    /** The login of the identity with the IP range. */
    private ACSLogin ipLogin(String identityId, String range) {
        // Scans the identity's logins for one whose range equals the text exactly, wildcard
        // included.
        for (Object o : store.getIdentity(identityId, true).getLogins()) {
            ACSLogin l = (ACSLogin) o;
            if (range.equals(l.getIPAddressRange())) {
                return l;
            }
        }
        return null;
    }

    @Test
    public void registerPeopleWithConfirmationMail() throws Exception {
        // a new visitor
        Browser b = app.browser();
        // The personal form offers userctx i,acs, which the post below uses.
        assertTrue(b.get("/registration/personal").text().contains("name=\"userctx\" value=\"i,acs\""));
        Page p = registerPerson(b, "i,acs", "r12ann", "ann@r12.example.org");
        assertTrue(p.text(), p.text().contains("Registered"));
        String ann = identityOf("r12ann");
        // Registration signs the visitor in at once as the new identity.
        assertTrue(p.text().contains("Signed in as " + ann));
        assertEquals(ann, b.active());
        assertMail("ann@r12.example.org", "Your registration", "Your username is: r12ann");

        // the sign-in hand-off: an incomplete profile completes its registration; the new
        // identity replaces it in its sign-in
        b = app.browser();
        // ivy is a seeded account whose sign-in leads to the completion form with the
        // post-auth-registration context.
        p = b.signIn("/signin", "ivy", "ivy-secret", "/status.jsp");
        // The sign-in name from the form must be posted back so the new identity replaces the old
        // one in that sign-in.
        String signInName = p.find("name=\"signinname\" value=\"([^\"]+)\"");
        assertTrue(p.text().contains("name=\"userctx\" value=\"i,post-auth-registration\""));
        p = registerPerson(b, "i,post-auth-registration", "r12ivy", "ivy@r12.example.org", "signinname", signInName);
        String ivy = identityOf("r12ivy");
        assertTrue(p.text(), p.text().contains("Signed in as " + ivy));
        Page status = b.get("/status.jsp");
        assertEquals(ivy, status.find(Browser.ACTIVE));
        // ivy's old sign-in no longer appears on the status page.
        assertTrue(status.text(), !status.text().contains("Sign-in ivy "));
        assertMail("ivy@r12.example.org", "Your registration", "Your username is: r12ivy");

        // a taken username: the error page with the message
        p = registerPerson(app.browser(), "i,acs", "pat", "pat2@r12.example.org");
        // pat is seeded, so the username clashes and the error page shows the message.
        assertTrue(p.text(), p.text().contains("Message: username is already in use"));
    }

    @Test
    public void registerAnInstitutionUpdateAndDeleteLogins() throws Exception {
        // an institution with an IP range; the range waits for approval
        Browser inst = app.browser();
        Page p = registerInstitution(inst, "r12inst", "10.12.1.*");
        String id = identityOf("r12inst");
        assertTrue(p.text(), p.text().contains("Registration institutional: " + id));
        assertMail("r12inst@inst.example.org", "Your institution's registration", "r12inst");
        // A new IP range starts DISABLED, and a request mail goes to the user administrator.
        assertEquals("DISABLED", ipLogin(id, "10.12.1.*").getState());
        assertMail("useradmin@localhost", "New IP range request", "asks for a new IP range:", "10.12.1.",
                "Identity id: " + id);

        // its administrator adds a range (update) and deletes the first one
        inst.signIn("/signin", "r12inst", "r12inst-pw", "/status.jsp");
        assertTrue(inst.get("/registration/update/auth").text().contains("IP range 10.12.1.* (DISABLED)"));
        // updateflag and authupdate with a newipaddress add a range to the existing identity.
        p = inst.post("/register", "registrationtype", "institutional", "userctx", "i", "updateflag", "true",
                "authupdate", "true", "identityid", id, "newipaddress", "10.12.2.*");
        assertTrue(p.text(), p.text().contains("Registration updated"));
        assertEquals("DISABLED", ipLogin(id, "10.12.2.*").getState());
        assertMail("useradmin@localhost", "New IP range request", "10.12.2.");
        // Deletion goes by login id, read from the store.
        p = inst.post("/register/delete", "registrationtype", "institutional", "userctx", "i", "logintype",
                "ipaddress", "loginid", ipLogin(id, "10.12.1.*").getId());
        assertTrue(p.text(), p.text().contains("Login deleted"));
        assertNull(ipLogin(id, "10.12.1.*"));

        // a person updates its name and deletes its login
        Browser b = app.browser();
        registerPerson(b, "i,acs", "r12cat", "cat@r12.example.org");
        String cat = identityOf("r12cat");
        p = b.get("/registration/details");
        // The login id comes from the details page of the signed-in person.
        String loginId = p.find("name=\"loginid\" value=\"([^\"]+)\"");
        // An update posts the existing loginid and username alongside the identity fields.
        p = b.post("/register", "registrationtype", "personal", "userctx", "i", "updateflag", "true", "identityid", cat,
                "email", "cat@r12.example.org", "firstname", "Catherine", "lastname", "r12cat", "loginid", loginId,
                "username", "r12cat");
        assertTrue(p.text(), p.text().contains("Registration updated"));
        assertEquals("Catherine", store.getIdentity(cat).getPropertyMap().get("firstName"));
        // The update leaves the person signed in as the same identity.
        assertEquals(cat, b.active());
        p = b.post("/register/delete", "userctx", "i", "logintype", "username", "loginid", loginId);
        assertTrue(p.text(), p.text().contains("Login deleted"));
        // With the username login deleted, no identity is found by that username.
        assertNull(identityOf("r12cat"));
    }

    @Test
    public void detailsOfTheSignedInIdentity() {
        // pat and uniadmin are seeded accounts; the pages pre-fill their fields with the stored
        // values.
        Page p = app.browser("pat", "pat-secret").get("/registration/details");
        assertTrue(p.text(), p.text().contains("Registration of pat"));
        assertTrue(p.text().contains("name=\"email\" value=\"pat@example.org\""));
        assertTrue(p.text().contains("name=\"username\" value=\"pat\""));

        Browser b = app.browser("uniadmin", "uni-secret");
        p = b.get("/registration/update/admin");
        assertTrue(p.text(), p.text().contains("name=\"organisationname\" value=\"Example University\""));
        assertTrue(p.text().contains("Administrator uniadmin"));
        p = b.get("/registration/update/auth");
        // The seeded institution has a pending range shown as DISABLED.
        assertTrue(p.text(), p.text().contains("IP range 192.168.10.* (DISABLED)"));
    }

    private Page validate(String type, String field, String value) {
        // The query is built from the raw values, unencoded.
        return app.browser().get("/registration/validate?userctx=i&registrationtype=" + type + "&" + field + "="
                + value);
    }

    @Test
    public void fieldValidation() {
        assertTrue(validate("personal", "username", "r12free").text().contains("username=r12free: available"));
        assertTrue(validate("personal", "email", "free@r12.example.org").text().contains(": available"));
        assertTrue(validate("institutional", "ipaddress", "10.12.9.*").text().contains(": available"));
        assertTrue(validate("personal", "username", "pat").text().contains("username=pat: not available"));
        assertTrue(validate("personal", "email", "pat@example.org").text().contains(": not available"));
        assertTrue(validate("institutional", "ipaddress", "127.0.0.5").text().contains(": not available"));
    }

    @Test
    public void passwordReminder() throws Exception {
        Browser b = app.browser();
        // A reminder can be asked for by e-mail address or by username; for pat the mail includes
        // the stored password.
        assertTrue(b.post("/password-reminder", "emailaddress", "pat@example.org").text()
                .contains("Password reminder sent"));
        assertMail("pat@example.org", "Your sign-in details", "Username: pat", "Password: pat-secret");
        assertTrue(b.post("/password-reminder", "username", "useradmin").text().contains("Password reminder sent"));
        assertMail("useradmin@example.org", "Your sign-in details", "Username: useradmin");

        Page p = b.post("/password-reminder", "emailaddress", "nobody@r12.example.org");
        assertTrue(p.text(), p.text().contains("No reminder sent"));
        // Blank values for both fields count as neither being given.
        p = b.post("/password-reminder", "emailaddress", " ", "username", "");
        assertTrue(p.text(), p.text().contains("No reminder sent")
                && p.text().contains("Please enter a valid Email Address or Username."));
    }

    @Test
    public void deregistration() {
        Browser b = app.browser();
        registerPerson(b, "i,acs", "r12dan", "dan@r12.example.org");
        String id = identityOf("r12dan");
        // The selected option on the details page names the current sign-in, which /deregister
        // takes as name.
        String signIn = b.get("/registration/details").find("<option value=\"([^\"]+)\" selected>");
        Page p = b.post("/deregister", "name", signIn);
        assertTrue(p.text(), p.text().contains("Deregistered"));
        assertTrue(!b.get("/status.jsp").text().contains("Sign-in " + id));
        // The identity is gone from the store.
        assertNull(store.getIdentity(id));
        // Only the HTTP status is checked for a sign-in with the removed credentials.
        assertEquals(200, app.browser().signIn("/signin", "r12dan", "r12dan-pw", "/status.jsp").status);
    }

    @Test
    public void userAdministratorApprovesAndRejects() throws Exception {
        // Two ranges separated by ';' make two pending logins, one to approve and one to reject.
        registerInstitution(app.browser(), "r12adm", "10.12.3.*;10.12.4.*");
        String id = identityOf("r12adm");
        String approve = ipLogin(id, "10.12.3.*").getId();
        String reject = ipLogin(id, "10.12.4.*").getId();
        assertMail("useradmin@localhost", "New IP range request", "10.12.3.");

        Browser admin = app.browser("useradmin", "admin-secret");
        Page p = admin.get("/useradmin/ipaddress");
        // The admin list shows the new pending range alongside the seeded one.
        assertTrue(p.text(), p.text().contains("Login " + approve + ": 10.12.3.* (DISABLED)"));
        assertTrue(p.text().contains("Login login-uni-ip-pending: 192.168.10.* (DISABLED)"));
        assertTrue(admin.get("/useradmin/username").text().contains("Pending usernames"));

        p = admin.post("/useradmin/approve", "logintype", "ipaddress", "selectbox", approve);
        // Approval answers with a redirect back to the IP range list.
        assertTrue(p.location, p.location.contains("/useradmin/ipaddress"));
        assertEquals("ENABLED", store.getLogin(approve, null).getState());
        assertMail("r12adm@inst.example.org", "IP range approved", "10.12.3.*");
        // Rejection takes comments, which the mail to the institution repeats.
        admin.post("/useradmin/reject", "logintype", "ipaddress", "selectbox", reject, "comments", "not yours");
        assertEquals("REJECTED", store.getLogin(reject, null).getState());
        assertMail("r12adm@inst.example.org", "IP range rejected", "Comments: not yours");

        // not a user administrator
        p = app.browser("pat", "pat-secret").post("/useradmin/approve", "logintype", "ipaddress", "selectbox", "login-uni-ip-pending");
        // pat is not a user administrator, so the request is refused and the seeded pending login
        // stays DISABLED.
        assertTrue(p.text().contains("Message: Not Authorized"));
        assertEquals("DISABLED", store.getLogin("login-uni-ip-pending", null).getState());
    }
}
