package com.bridatro.test;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.rules.ExternalResource;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * A GreenMail SMTP peer on a free port of 127.0.0.1, as a JUnit rule (@Rule or @ClassRule). The
 * application's mail reaches it because mail.smtp.port names its port; that system property, and
 * any other set with {@link #setProperty}, is put back when the rule ends.
 */
public class SmtpPeer extends ExternalResource {

    private final Map<String, String> saved = new HashMap<String, String>();

    private GreenMail greenMail;

    @Override
    protected void before() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        setProperty("mail.smtp.port", String.valueOf(port));
    }

    @Override
    protected void after() {
        greenMail.stop();
        for (Map.Entry<String, String> e : saved.entrySet()) {
            if (e.getValue() == null) {
                System.clearProperty(e.getKey());
            } else {
                System.setProperty(e.getKey(), e.getValue());
            }
        }
        saved.clear();
    }

    /** Sets a system property until the rule ends. */
    public void setProperty(String name, String value) {
        String old = System.setProperty(name, value);
        if (!saved.containsKey(name)) {
            saved.put(name, old);
        }
    }

    /** @return the mails received so far, oldest first */
    public MimeMessage[] received() {
        return greenMail.getReceivedMessages();
    }
}
