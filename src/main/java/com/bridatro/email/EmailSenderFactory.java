package com.bridatro.email;

/**
 * Gives the sender for e-mails sent through one SMTP host.
 */
public class EmailSenderFactory {

    private final String smtpHost;

    public EmailSenderFactory(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public FormattedEmailSender getFormattedEmailSender(FormattingEmailTO email) {
        return new FormattedEmailSender(smtpHost);
    }
}
