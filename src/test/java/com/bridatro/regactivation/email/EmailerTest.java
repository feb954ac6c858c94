/*
 * Runs Emailer.main in-process against seeded pending registrations and checks the mail it sends
 * through an SMTP peer. System properties are set through the SmtpPeer rule, and the registration
 * activator is looked up over JNDI to learn the pending identities before any mail goes out. The
 * test first points SMTP at a closed port and checks that nothing is marked as mailed. It then
 * sends for real, checks each mail's content and signed link, and runs again to show nothing is
 * sent twice.
 */
package com.bridatro.regactivation.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.naming.InitialContext;
import javax.security.auth.Subject;

import org.junit.Rule;
import org.junit.Test;

import com.bridatro.authentication.acs.ACSAuthenticationController;
import com.bridatro.regactivation.interfaces.RegistrationActivationHome;
import com.bridatro.regactivation.interfaces.RegistrationActivator;
import com.bridatro.test.SmtpPeer;
import com.bridatro.user.Identity;
import com.icegreen.greenmail.util.GreenMailUtil;

import stubs.acs.StoreIdentityService;

/**
 * The Emailer command line as README runs it (same system properties, in this JVM), with
 * GreenMail as the SMTP peer.
 */
public class EmailerTest {

    /**
     * Captures the first href value in a mail body, so the activation link must come before any
     * other link.
     */
    private static final Pattern LINK = Pattern.compile("href=\"([^\"]+)\"");

    @Rule
    public final SmtpPeer smtp = new SmtpPeer();

    @Test
    public void mailsEachPendingIdentityOnceWithAWorkingSignedLink() throws Exception {
        smtp.setProperty("java.naming.factory.initial", "stubs.naming.StubInitialContextFactory");
        smtp.setProperty("regactivation.email.properties", "src/main/resources/regactivationemail.properties");
        RegistrationActivator activator = ((RegistrationActivationHome) new InitialContext()
                .lookup("ejb/user/RegistrationActivation")).create();
        // Captured before sending, because successful mails take identities out of the pending
        // set.
        Collection<Identity> pending = activator.findPendingRegistrations(100);
        assertFalse("the seed holds identities awaiting their activation mail", pending.isEmpty());

        // no mail server: nothing is marked as mailed
        String port = System.getProperty("mail.smtp.port");
        // Port 0 picks a free port; closing the socket at the end of the try block leaves a port
        // nothing listens on, so sending fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            smtp.setProperty("mail.smtp.port", String.valueOf(closed.getLocalPort()));
        }
        Emailer.main(new String[0]);
        // A failed send must leave every identity pending.
        assertEquals(pending.size(), activator.findPendingRegistrations(100).size());
        // Puts back the peer's port read above, so the runs below deliver to it.
        smtp.setProperty("mail.smtp.port", port);

        Emailer.main(new String[0]);

        MimeMessage[] mails = smtp.received();
        // Exactly one mail per pending identity.
        assertEquals(pending.size(), mails.length);
        for (Identity identity : pending) {
            MimeMessage mail = mailTo(mails, identity.getProperty("email"));
            String body = GreenMailUtil.getBody(mail);
            assertTrue(body, body.contains(identity.getProperty("lastName")));
            assertTrue(body, body.contains(identity.getProperty("organisationName")));
            assertTrue(body, body.contains(identity.getProperty("customerId")));
            for (String title : activator.findResourceTitles(identity.getId())) {
                assertTrue(body, body.contains(title));
            }

            Matcher m = LINK.matcher(body);
            assertTrue(body, m.find());
            URI link = URI.create(m.group(1));
            assertTrue(link.toString(), link.toString().startsWith("http://localhost:8080/registration/activate?"));
            Map<String, String> params = queryOf(link);
            assertEquals(identity.getId(), params.get("identity"));
            // A non-empty result means the login module accepted the unchanged link.
            assertFalse("accepted: " + link, signIn(link.getPath(), params).isEmpty());

            // Lowering the timestamp by one must break the signature, so the same check then
            // returns nothing.
            params.put("timestamp", String.valueOf(Long.parseLong(params.get("timestamp")) - 1));
            assertTrue("changed link refused", signIn(link.getPath(), params).isEmpty());
        }

        // marked as mailed: a second run sends nothing
        Emailer.main(new String[0]);
        // The received count is unchanged by the third run.
        assertEquals(pending.size(), smtp.received().length);
    }

    private static MimeMessage mailTo(MimeMessage[] mails, String address) throws Exception {
        List<MimeMessage> found = new ArrayList<MimeMessage>();
        for (MimeMessage mail : mails) {
            // getAddressList joins all recipients into one string, so a match means the address is
            // the mail's only recipient.
            if (address.equals(GreenMailUtil.getAddressList(mail.getAllRecipients()))) {
                found.add(mail);
            }
        }
        // Each address must have received exactly one mail.
        assertEquals("mails to " + address, 1, found.size());
        return found.get(0);
    }

    private static Map<String, String> queryOf(URI link) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : link.getRawQuery().split("&")) {
            // Splits at the first = only, so values holding = stay whole; each value is decoded as
            // UTF-8.
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8.name()));
        }
        return params;
    }

    /** The signed-link check of the legacy ACS login module, as the web app's signed-link entry runs it. */
    private static Collection<?> signIn(String path, Map<String, String> params) {
        // The link parts go in as the SignedLink attributes the controller reads; the path comes
        // from the link itself, not from its query.
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("SignedLinkPath", path);
        attributes.put("SignedLinkOriginator", params.get("originator"));
        attributes.put("SignedLinkIdentity", params.get("identity"));
        attributes.put("SignedLinkTimestamp", params.get("timestamp"));
        attributes.put("SignedLinkSignature", params.get("signature"));
        ACSAuthenticationController acs = new ACSAuthenticationController();
        acs.setIdentityService(new StoreIdentityService());
        acs.setAttributeMap(attributes);
        // An empty collection means the link was refused.
        return acs.authenticate(new Subject(), new HashMap<String, Object>(), false);
    }
}
