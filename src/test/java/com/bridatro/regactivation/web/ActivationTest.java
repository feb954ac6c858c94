package com.bridatro.regactivation.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;

import com.bridatro.test.Accounts;
import com.bridatro.test.Browser;
import com.bridatro.test.Browser.Page;
import com.bridatro.test.SmtpPeer;
import com.bridatro.test.WebAppServer;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.ingenta.acs.core.values.ACSIdentityValue;

import stubs.acs.AcsStore;

/**
 * Activation from the mailed signed link and the manual activation mail over HTTP
 * against the assembled web application, with GreenMail as the SMTP peer. The identities are this
 * test's own, added to the store here; each one's id is also its customer id.
 */
public class ActivationTest {

    private static final String ACTIVATE = "/registration/activate";

    /** The path and query of the link in a mail (the mail names the configured web address). */
    private static final Pattern LINK = Pattern.compile("href=\"https?://[^/\"]+(/[^\"]+)\"");

    private final WebAppServer app = WebAppServer.get();

    @Rule
    public final SmtpPeer smtp = new SmtpPeer();

    @Test
    public void manualActivationMailsTheLinkToTheAddressGiven() throws Exception {
        String person = pending("paula", "PERSON", "GB");
        String institution = pending("ines", "GROUP", "IE");
        Browser b = app.browser();
        assertTrue(b.get("/registration/manual-activation").text().contains("Send the activation mail"));

        // a wrong country code
        Page p = resend(b, person, "IE", "paula@example.com");
        assertTrue(p.text(), p.text().contains("Not sent: invalidCustomerId"));
        assertEquals(0, smtp.received().length);

        // the personal and the institutional mail
        for (String[] c : new String[][] { { person, "GB", "paula@example.com" },
                { institution, "IE", "ines@example.com" } }) {
            p = resend(b, c[0].toUpperCase(), c[1], c[2]);
            assertTrue(p.text(), p.text().contains("Activation mail sent"));
            String link = lastLink(c[2]);
            assertTrue(link, link.startsWith(ACTIVATE + "?") && link.contains("identity=" + c[0] + "&"));
            assertEquals("emailed", AcsStore.getInstance().getIdentity(c[0], false).getPropertyMap()
                    .get("autoRegistration"));
        }
        assertEquals(2, smtp.received().length);
    }

    @Test
    public void mailedLinkLeadsToActivationUnderANewOrAnExistingLogin() throws Exception {
        // a new username and password, after a taken username
        String id = pending("nora", "PERSON", "GB");
        Browser b = follow(id, "GB");
        Page p = b.post(ACTIVATE, "newUsername", "pat", "newPassword", "whatever");
        assertTrue(p.text(), p.text().contains("Not activated: usernameExists"));
        assertActivated(id, b.post(ACTIVATE, "newUsername", id, "newPassword", id + "-secret"));
        p = b.post(ACTIVATE, "newUsername", id + "-again", "newPassword", "whatever");
        assertTrue(p.text(), p.text().contains("This account is already activated"));
        assertEquals(id, app.browser(id, id + "-secret").active());

        // the username and password of an existing account, after a wrong password
        String auto = pending("lena", "PERSON", "GB");
        String existing = "lena-old-" + Long.toString(System.nanoTime(), 36);
        Accounts.add(existing, "lena-old", "PERSON");
        b = follow(auto, "GB");
        p = b.post(ACTIVATE, "username", existing, "password", "wrong");
        assertTrue(p.text(), p.text().contains("Not activated: identityNotFound"));
        assertActivated(existing, b.post(ACTIVATE, "username", existing, "password", existing + "-secret"));
        assertNull("merged into the existing account", AcsStore.getInstance().getIdentity(auto, false));
    }

    /** @return a browser that has had the activation mail sent and followed its link */
    private Browser follow(String id, String country) throws Exception {
        Browser b = app.browser();
        resend(b, id, country, id + "@example.com");
        Page p = b.get(lastLink(id + "@example.com"));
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
        MimeMessage[] mails = smtp.received();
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
}
