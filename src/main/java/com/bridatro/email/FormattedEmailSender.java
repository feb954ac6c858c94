package com.bridatro.email;

import com.bridatro.format.FormatterException;
import com.bridatro.format.SingleTransformationParameters;

import java.io.File;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.Log4JLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Makes the body of each e-mail from its Velocity template and sends it by SMTP through the
 * given host. The other mail settings (port and so on) are taken from the system properties
 * ("mail.smtp.port", ...).
 * <p>
 * A template path naming an existing directory is read from the file system; any other path
 * is a folder on the class path.
 */
public class FormattedEmailSender {

    private static final Logger LOG = Logger.getLogger(FormattedEmailSender.class);

    private static final String DEFAULT_CHARSET = "UTF-8";

    /** One engine per template path. */
    private static final Map<String, VelocityEngine> ENGINES = new HashMap<String, VelocityEngine>();

    private final String mailHost;

    public FormattedEmailSender(String mailHost) {
        this.mailHost = mailHost;
    }

    public void sendFormattedEmail(FormattingEmailTO email) throws FormatterException, MessagingException {
        Transport.send(buildMessage(email));
    }

    /**
     * Makes every message first, so a template fault sends none of them. A message that cannot
     * be sent does not stop the others; the first such failure is thrown at the end.
     */
    public void sendFormattedEmails(FormattingEmailTO[] emails) throws FormatterException, MessagingException {
        MimeMessage[] messages = new MimeMessage[emails.length];
        for (int i = 0; i < emails.length; i++) {
            messages[i] = buildMessage(emails[i]);
        }
        MessagingException failure = null;
        for (MimeMessage message : messages) {
            try {
                Transport.send(message);
            } catch (MessagingException e) {
                LOG.log(Level.ERROR, "unable to send e-mail", e);
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private MimeMessage buildMessage(FormattingEmailTO to) throws FormatterException, MessagingException {
        SimpleEmail email = to.getEmail();
        String body = format(to.getParameters());
        String charset = (email.getCharset() == null) ? DEFAULT_CHARSET : email.getCharset();

        MimeMessage message = new MimeMessage(getSession());
        if (email.getSender() != null) {
            message.setFrom(email.getSender());
        }
        List<Message.RecipientType> types = email.getRecipientTypes();
        List<InternetAddress> recipients = email.getRecipients();
        for (int i = 0; i < recipients.size(); i++) {
            message.addRecipient(types.get(i), recipients.get(i));
        }
        message.setSubject(email.getSubject(), charset);
        message.setText(body, charset, email.getMimeSubType());
        message.setSentDate(new Date());
        return message;
    }

    private Session getSession() {
        Properties props = new Properties(System.getProperties());
        if (mailHost != null) {
            props.setProperty("mail.smtp.host", mailHost);
        }
        return Session.getInstance(props);
    }

    /**
     * Merges the template with the parameters.
     */
    private String format(SingleTransformationParameters params) throws FormatterException {
        String name = params.getTemplateName();
        if (name == null) {
            throw new FormatterException("no template name given");
        }
        String path = params.getTemplatePath();
        boolean onDisk = (path != null) && new File(path).isDirectory();
        if (!onDisk && (path != null) && !path.isEmpty()) {
            name = path + "/" + name;
        }
        try {
            Template template = getEngine(onDisk ? path : null).getTemplate(name, DEFAULT_CHARSET);
            Map<String, Object> values = params.getParameterMap();
            VelocityContext context = new VelocityContext(
                    (values == null) ? new HashMap<String, Object>() : new HashMap<String, Object>(values));
            StringWriter out = new StringWriter();
            template.merge(context, out);
            return out.toString();
        } catch (Exception e) {
            throw new FormatterException(MessageFormat.format("unable to format template {0}", name), e);
        }
    }

    /**
     * @param directory the template directory, or null for the class path
     */
    private static synchronized VelocityEngine getEngine(String directory) throws Exception {
        VelocityEngine engine = ENGINES.get(directory);
        if (engine == null) {
            engine = new VelocityEngine();
            engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, Log4JLogChute.class.getName());
            engine.setProperty(Log4JLogChute.RUNTIME_LOG_LOG4J_LOGGER, "org.apache.velocity");
            if (directory != null) {
                engine.setProperty(RuntimeConstants.FILE_RESOURCE_LOADER_PATH, directory);
            } else {
                engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "class");
                engine.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
            }
            engine.init();
            ENGINES.put(directory, engine);
        }
        return engine;
    }
}
