package com.bridatro.regactivation.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.bridatro.authentication.web.SignInTest;
import com.bridatro.test.Browser;
import com.bridatro.test.Browser.Page;
import com.bridatro.test.WebAppServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ingenta.acs.core.values.ACSIdentityValue;
import com.ingenta.acs.core.values.ACSLoginValue;

import stubs.acs.AcsStore;

/**
 * Jobs 39 (activation from the mailed signed link) and 40 (manual activation mail) over HTTP
 * against the assembled web application, with GreenMail as the SMTP peer. The identities are this
 * test's own, added to the store here; each one's id is also its customer id.
 */
public class ActivationTest {

    private static final String ACTIVATE = "/registration/activate";

    /** The path and query of the link in a mail (the mail names the configured web address). */
    private static final Pattern LINK = Pattern.compile("href=\"https?://[^/\"]+(/[^\"]+)\"");

    private final WebAppServer app = WebAppServer.get();

    private GreenMail smtp;

    private String savedPort;

    @Before
    public void start() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        savedPort = System.getProperty("mail.smtp.port");
        System.setProperty("mail.smtp.port", String.valueOf(port));
    }

    @After
    public void stop() {
        smtp.stop();
        if (savedPort == null) {
            System.clearProperty("mail.smtp.port");
        } else {
            System.setProperty("mail.smtp.port", savedPort);
        }
    }

    @Test
    public void manualActivationMailsTheLinkToTheAddressGiven() throws Exception {
        String person = pending("paula", "PERSON", "GB");
        String institution = pending("ines", "GROUP", "IE");
        Browser b = app.browser();
        assertTrue(b.get("/registration/manual-activation").text().contains("Send the activation mail"));

        // a wrong country code
        Page p = resend(b, person, "IE", "paula@example.com");
        assertTrue(p.text(), p.text().contains("Not sent: invalidCustomerId"));
        assertEquals(0, smtp.getReceivedMessages().length);

        for (String[] c : new String[][] { { person, "GB", "paula@example.com" },
                { institution, "IE", "ines@example.com" } }) {
            p = resend(b, c[0].toUpperCase(), c[1], c[2]);
            assertTrue(p.text(), p.text().contains("Activation mail sent"));
            String link = lastLink(c[2]);
            assertTrue(link, link.startsWith(ACTIVATE + "?") && link.contains("identity=" + c[0] + "&"));
            assertEquals("emailed", AcsStore.getInstance().getIdentity(c[0], false).getPropertyMap()
                    .get("autoRegistration"));
        }
        assertEquals(2, smtp.getReceivedMessages().length);
    }

    @Test
    public void mailedLinkLeadsToActivationUnderANewOrAnExistingLogin() throws Exception {
        // a new username and password, for a person and an institution, after a taken username
        for (String[] c : new String[][] { { "nora", "PERSON", "GB" }, { "otto", "GROUP", "IE" } }) {
            String id = pending(c[0], c[1], c[2]);
            Browser b = follow(id, c[2]);
            Page p = b.post(ACTIVATE, "newUsername", "pat", "newPassword", "whatever");
            assertTrue(p.text(), p.text().contains("Not activated: usernameExists"));
            assertActivated(id, b.post(ACTIVATE, "newUsername", id, "newPassword", id + "-secret"));
            p = b.post(ACTIVATE, "newUsername", id + "-again", "newPassword", "whatever");
            assertTrue(p.text(), p.text().contains("This account is already activated"));

            Browser other = app.browser();
            SignInTest.signIn(other, "/signin", id, id + "-secret", "/status.jsp");
            assertEquals(id, other.get("/status.jsp").find("caller principal\\): (\\S+)"));
        }

        // the username and password of an existing account, after a wrong password
        String auto = pending("lena", "PERSON", "GB");
        String existing = existing("lena-old");
        Browser b = follow(auto, "GB");
        Page p = b.post(ACTIVATE, "username", existing, "password", "wrong");
        assertTrue(p.text(), p.text().contains("Not activated: identityNotFound"));
        assertActivated(existing, b.post(ACTIVATE, "username", existing, "password", existing + "-secret"));
        assertNull("merged into the existing account", AcsStore.getInstance().getIdentity(auto, false));
    }

    /**
     * @return a browser that has had the activation mail sent (job 40) and followed its link; a
     *         changed link does not sign the identity in
     */
    private Browser follow(String id, String country) throws Exception {
        Browser b = app.browser();
        resend(b, id, country, id + "@example.com");
        String link = lastLink(id + "@example.com");

        Page p = app.browser().get(link.replace("signature=", "signature=0"));
        assertFalse(p.text(), p.text().contains(id));

        p = b.get(link);
        assertTrue(p.text(), p.text().contains("Account: " + id + " ("));
        return b;
    }

    private static void assertActivated(String id, Page p) {
        assertTrue(p.text(), p.text().contains("Account activated"));
        assertEquals(p.text(), id, p.find("Signed in as: (\\S+)"));
        assertNotNull("signed in with a login: " + p.text(), p.find("logins (\\S+)\\)"));
    }

    private static Page resend(Browser b, String customerId, String country, String address) {
        return b.post("/registration/manual-activation", "customerId", customerId, "countryCode", country,
                "emailAddress", address);
    }

    /** The path and query of the signed link in the last mail, which went to the address. */
    private String lastLink(String address) throws Exception {
        MimeMessage[] mails = smtp.getReceivedMessages();
        assertTrue("a mail was sent", mails.length > 0);
        MimeMessage mail = mails[mails.length - 1];
        assertEquals(address, GreenMailUtil.getAddressList(mail.getAllRecipients()));
        Matcher m = LINK.matcher(GreenMailUtil.getBody(mail));
        assertTrue(GreenMailUtil.getBody(mail), m.find());
        return m.group(1);
    }

    /** A new auto-registered identity awaiting its activation mail; its id is its customer id. */
    private static String pending(String name, String type, String country) throws Exception {
        String id = name + "-" + Long.toString(System.nanoTime(), 36);
        ACSIdentityValue i = new ACSIdentityValue(id, name, type, "ENABLED");
        i.addProperty("email", id + "@example.org");
        i.addProperty("firstName", name);
        i.addProperty("lastName", "Tester");
        i.addProperty("organisationName", "Test Organisation");
        i.addProperty("customerId", id);
        i.addProperty("country", country);
        i.addProperty("autoRegistration", "email");
        i.addProperty("signedLinkOriginator", "welcome");
        i.addProperty("signedLinkToken", id + "-token");
        i.addProperty("signedLinkTimestampValid", "60");
        AcsStore.getInstance().addIdentity(i, null);
        return id;
    }

    /** A new person with a login whose username is its id and password id + "-secret". */
    private static String existing(String name) throws Exception {
        String id = name + "-" + Long.toString(System.nanoTime(), 36);
        AcsStore store = AcsStore.getInstance();
        store.addIdentity(new ACSIdentityValue(id, name, "PERSON", "ENABLED"), null);
        ACSLoginValue login = new ACSLoginValue();
        login.setACSIdentity(id);
        login.setContext("i");
        login.setUsername(id);
        login.setState("ENABLED");
        store.addLogin(login, id + "-secret");
        return id;
    }
}
