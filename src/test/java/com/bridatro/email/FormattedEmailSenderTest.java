package com.bridatro.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridatro.registration.delegate.RegistrationStateManager;
import com.bridatro.registration.delegate.RegistrationStateManagerFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import stubs.acs.AcsStore;

/**
 * A mail made from its template and received by an SMTP peer: the request for a new IP range
 * that registration sends to the user administrator (workflow IPADDRESS.CREATE).
 */
public class FormattedEmailSenderTest {

    @Test
    public void newIpRangeRequestReachesTheUserAdministrator() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        String oldPort = System.setProperty("mail.smtp.port", String.valueOf(port));
        try {
            RegistrationStateManager manager = RegistrationStateManagerFactory.getIpaddressCreateManager();
            manager.setLogin(AcsStore.getInstance().getLogin("login-uni-ip-pending", null));
            // as registration passes the skin's velocityTemplatePath and mailHost
            manager.sendInitialEmail(AcsStore.getInstance().getIdentity("uni"), "velocity", "localhost");

            assertTrue("no mail received", smtp.waitForIncomingEmail(10000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("New IP range request", mail.getSubject());
            assertEquals("useradmin@localhost", mail.getRecipients(Message.RecipientType.TO)[0].toString());
            assertEquals("library@example.edu", mail.getFrom()[0].toString());
            String body = GreenMailUtil.getBody(mail);
            assertTrue(body, body.contains("Example University (library@example.edu) asks for a new IP range:"));
            assertTrue(body, body.contains("192.168.10."));
            assertTrue(body, body.contains("Identity id: uni"));
            assertTrue(body, body.contains("Login id: login-uni-ip-pending"));
        } finally {
            if (oldPort == null) {
                System.clearProperty("mail.smtp.port");
            } else {
                System.setProperty("mail.smtp.port", oldPort);
            }
            smtp.stop();
        }
    }
}
