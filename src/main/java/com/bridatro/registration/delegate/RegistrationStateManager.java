/*
 * Holds one registration state workflow, looked up by identifier at construction, and uses it to
 * answer state names and to send notification e-mails. Each send method puts the template,
 * recipient, sender and subject into the emailSettings field and then calls sendEmail. sendEmail
 * renders the template with the identity plus any login and login map set earlier through the
 * setters. Mail failures are logged, not thrown.
 */
package com.bridatro.registration.delegate;

import com.ingenta.acs.core.values.ACSIdentity;
import com.ingenta.acs.core.values.ACSLogin;
import com.bridatro.email.EmailSenderFactory;
import com.bridatro.email.EmailToFactory;
import com.bridatro.email.FormattedEmailSender;
import com.bridatro.email.FormattingEmailTO;
import com.bridatro.email.SimpleEmail;
import com.bridatro.format.FormatterException;
import com.bridatro.format.SingleTransformationParameters;
import com.bridatro.registration.config.RegistrationStateWorkflowConfig;
import com.bridatro.registration.config.RegistrationWorkflowConfigFactory;
import com.bridatro.user.IdentityType;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * RegistrationStateManager provides the states and notification e-mails of a registration state workflow.
 *
 */
public class RegistrationStateManager {

    /**
     * May be null; hasConfiguration reports this and the state getters then return null, but the
     * send methods call it directly and so throw NullPointerException without a configuration.
     */
    RegistrationStateWorkflowConfig config = null;
    IdentityType identityType = null;
    /**
     * Callers set this and loginAttrs before sending; the template receives them as login and
     * loginMap, or null if they were never set.
     */
    ACSLogin login = null;
    
    Map<String,String> loginAttrs=null;

    /**
     * Replaced by each send method just before sendEmail reads it, and still holds the latest
     * settings afterwards.
     */
    EmailParameters emailSettings = null;

    private static final Logger LOG = Logger.getLogger(RegistrationStateManager.class);

    public Map<String, String> getLoginAttrs() {
		return loginAttrs;
	}

	public void setLoginAttrs(Map<String, String> loginAttrs) {
		this.loginAttrs = loginAttrs;
	}

    /**
     * The minimum constructor for RegistrationStateManager.
     * @param identifier String representing the state workflow identifier to look up.
     * */
    public RegistrationStateManager(String identifier) {
        config = RegistrationWorkflowConfigFactory.getStateWorkflow(identifier);
    }

    public RegistrationStateWorkflowConfig getConfig() {
        return config;
    }

    public void setConfig(RegistrationStateWorkflowConfig config) {
        this.config = config;
    }

    public IdentityType getIdentityType() {
        return identityType;
    }

    public void setIdentityType(IdentityType identityType) {
        this.identityType = identityType;
    }

    public ACSLogin getLogin() {
        return login;
    }

    public void setLogin(ACSLogin login) {
        this.login = login;
    }

    /**
     * FormatterException and MessagingException are both logged as warnings and swallowed, so the
     * caller cannot tell whether the mail went out.
     */
    private void sendEmail(ACSIdentity identity, String emailTemplatePath, String smtpHost) {
        LOG.log(Level.INFO, MessageFormat.format("sendEmail(template path {0}, host {1})", emailTemplatePath, smtpHost));
        if(emailSettings != null) {
            LOG.log(Level.INFO, MessageFormat.format("sending mail using sender {0}, subject {1}, recipient {2}", emailSettings.sender, emailSettings.subject, emailSettings.sendTo));
            LOG.log(Level.INFO, MessageFormat.format("template name {0}", emailSettings.emailTemplate));
            Map<String, Object> map = new HashMap<String, Object>();
    
            try {
                SimpleEmail email = new EmailToFactory().getSimpleEmail();
                email.addAddressee(emailSettings.sendTo);
                email.setSender(emailSettings.sender);
                email.setSubject(emailSettings.subject);
                
                SingleTransformationParameters params = new SingleTransformationParameters();
                params.setTemplatePath(emailTemplatePath);
                params.setTemplateName(emailSettings.emailTemplate);
                
                map.put("identity", identity);
                map.put("login", login);
                map.put("loginMap", loginAttrs);
                params.setParameterMap(map);
                
                FormattingEmailTO fmt = new FormattingEmailTO(email, params);
                FormattedEmailSender sender = new EmailSenderFactory(smtpHost).getFormattedEmailSender(fmt);
                sender.sendFormattedEmail(fmt);
            } catch (FormatterException e) {
                LOG.log(Level.WARN, "unable to send e-mail", e);
            } catch (MessagingException e) {
                LOG.log(Level.WARN, "unable to send e-mail", e);
            }
        } else {
        	LOG.warn("Email Settings not found.");
        }
    }

    public void sendInitialEmail(ACSIdentity identity, String emailTemplatePath, String smtpHost) {
        // EmailParameters takes template, recipient, sender and subject in that order: the initial
        // mail goes to the super user, with the registrant's email property as sender.
        String identityEmailAddress = (String) identity.getPropertyMap().get("email"); 
        emailSettings = new EmailParameters(config.getInitialEmailTemplate(), config.getSuperUserEmailAddress(), identityEmailAddress, config.getInitialEmailSubject());
        sendEmail(identity, emailTemplatePath, smtpHost);
    }

    public void sendApprovalEmail(ACSIdentity identity, String emailTemplatePath, String smtpHost) {
        String identityEmailAddress = (String) identity.getPropertyMap().get("email"); 
        // Roles are reversed here and in sendRejectionEmail: the mail goes to the registrant, sent
        // from the super-user address.
        emailSettings = new EmailParameters(config.getApproveEmailTemplate(), identityEmailAddress, config.getSuperUserEmailAddress(), config.getApproveEmailSubject());
        sendEmail(identity, emailTemplatePath, smtpHost);
    }

    public void sendRejectionEmail(ACSIdentity identity, String emailTemplatePath, String smtpHost) {
        String identityEmailAddress = (String) identity.getPropertyMap().get("email"); 
        emailSettings = new EmailParameters(config.getRejectEmailTemplate(), identityEmailAddress, config.getSuperUserEmailAddress(), config.getRejectionEmailSubject());
        sendEmail(identity, emailTemplatePath, smtpHost);
    }

    /**
     * Each state getter returns null rather than failing when no workflow was found for the
     * identifier.
     */
    public String getInitialState() {
        if(hasConfiguration()) return config.getInitialState(); else return null;
    }

    public String getApprovalState() {
        if(hasConfiguration()) return config.getApprovedState(); else return null;
    }

    public String getRejectionState() {
        if(hasConfiguration()) return config.getRejectedState(); else return null;
    }

    public boolean hasConfiguration() {
        return (config != null);
    }

    /**
     * Holds one mail's settings by position, so swapping constructor arguments would swap
     * recipient and sender.
     */
    private class EmailParameters {
        String emailTemplate=null;
        String sendTo=null;
        String sender=null;
        String subject=null;
        EmailParameters(String emailTemplate, String sendTo, String sender, String subject) {
            this.emailTemplate=emailTemplate;
            this.sendTo=sendTo;
            this.sender=sender;
            this.subject=subject;
        }
    }
}
