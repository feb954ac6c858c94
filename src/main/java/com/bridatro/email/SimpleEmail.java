package com.bridatro.email;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * One e-mail: sender, recipients and subject; its body is made from a template when it is sent.
 * A missing or malformed address is refused when it is set.
 */
public class SimpleEmail {

    private String charset = null;

    private InternetAddress sender = null;

    private final List<Message.RecipientType> recipientTypes = new ArrayList<Message.RecipientType>();

    private final List<InternetAddress> recipients = new ArrayList<InternetAddress>();

    private String subject = null;

    private String mimeSubType = "plain";

    /**
     * @param charset the charset of subject and body; null for UTF-8
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    String getCharset() {
        return charset;
    }

    /**
     * Adds a "To" recipient.
     */
    public void addAddressee(String address) throws AddressException {
        addAddressee(Message.RecipientType.TO, toAddress(address));
    }

    public void addAddressee(Message.RecipientType type, InternetAddress address) {
        recipientTypes.add(type);
        recipients.add(address);
    }

    List<Message.RecipientType> getRecipientTypes() {
        return recipientTypes;
    }

    List<InternetAddress> getRecipients() {
        return recipients;
    }

    public void setSender(String address) throws AddressException {
        sender = toAddress(address);
    }

    InternetAddress getSender() {
        return sender;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    String getSubject() {
        return subject;
    }

    /**
     * Not used: the body is made from the template when the mail is sent.
     */
    public void setMessageBody(String messageBody) {
    }

    /**
     * @param mimeSubType the text subtype of the body, "plain" (the default) or "html"
     */
    public void setMimeSubType(String mimeSubType) {
        this.mimeSubType = mimeSubType;
    }

    String getMimeSubType() {
        return mimeSubType;
    }

    private static InternetAddress toAddress(String address) throws AddressException {
        if (address == null) {
            throw new AddressException("no e-mail address given");
        }
        return new InternetAddress(address);
    }
}
