package com.bridatro.registration.delegate;

import com.ingenta.acs.core.interfaces.Acs;
import com.ingenta.acs.core.interfaces.AcsHome;
import com.ingenta.acs.core.values.ACSExtendedLoginValue;
import com.ingenta.acs.core.values.ACSIdentity;
import com.ingenta.acs.core.values.ACSIdentityMatcher;
import com.ingenta.acs.core.values.ACSIdentityValue;
import com.ingenta.acs.core.values.ACSLogin;
import com.ingenta.acs.core.values.ACSLoginMatcher;
import com.ingenta.acs.core.values.ACSLoginValue;
import com.ingenta.acs.core.values.DefaultACSIdentityMatcher;
import com.ingenta.acs.core.values.DefaultACSLoginMatcher;
import com.ingenta.acs.exception.AcsException;
import com.ingenta.util.ServiceLocator;
import com.bridatro.email.EmailSenderFactory;
import com.bridatro.email.EmailToFactory;
import com.bridatro.email.FormattedEmailSender;
import com.bridatro.email.FormattingEmailTO;
import com.bridatro.email.SimpleEmail;
import com.bridatro.format.FormatterException;
import com.bridatro.format.SingleTransformationParameters;
import com.bridatro.registration.RegistrationException;
import com.bridatro.user.IdentityType;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBObject;
import javax.mail.MessagingException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PasswordReminderDelegate {

    private static final Logger LOG = Logger.getLogger(PasswordReminderDelegate.class);

    private static final String USERNAME = "USERNAME";
    private static final String EMAIL = "EMAIL";
    
    private static final String COMP_ENV = "java:comp/env/";

    private static final String ACS_HOME = stripCompEnv("java:comp/env/ejb/Acs");
    
    private IdentityType identityType = null;
    private String userContext = null;
    private ServiceLocator srv = null;
    private String smtpHost = null;
    private String mailSender = null;
    private String mailSubject = null;
    private String templatePath = null;
    private String templateName = null;
    private boolean emailSent = false;
    private boolean thirdPartyAccount = false;
    private String thirdPartyName = null;
    private ACSLogin matchedLogin = null;
    private String errorMessage = null;
    
    private static String stripCompEnv(String ref) {
        if (ref.startsWith(COMP_ENV)) {
            ref = ref.substring(COMP_ENV.length());
        }
        return ref;
    }
    
    public PasswordReminderDelegate(ServiceLocator loc) {
        this.srv = loc;               
    }
    
    public void setIdentityType(IdentityType t) {
        this.identityType = t;
    }
    
    public void setUserContext(String ctx) {
        this.userContext = ctx;
    }

    public void setMailHost(String hostname) {
        this.smtpHost = hostname;
    }
    
    public void setMailSender(String senderAddress) {
        this.mailSender = senderAddress;
    }
    
    public void setMailSubject(String subject) {
        this.mailSubject = subject;
    }
    
    public void setMailTemplatePath(String path) {
        this.templatePath = path;
    }
    
    public void setMailTemplateName(String name) {
        this.templateName = name;
    }
    
    public boolean isEmailSent() {
        return this.emailSent;
    }
    
    public boolean isThirdPartyAccount() {
        return this.thirdPartyAccount;
    }
    
    public String getThirdPartyName() {
        return this.thirdPartyName;
    }

    /**
     * Returns any error message from the 'sendPasswordReminder' method.
     * 
     * @return String containing error message text.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Sets an error message to return to the calling component.
     * 
     * @param errorMessage String an message.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    
    /**
     * Attempts to locate a user and, if found, sends the password reminder.
     * 
     * @param attributes Map containing username and/or email address.
     * @return boolean result.  True if successful.
     * @throws com.bridatro.registration.RegistrationException
     */
    public boolean sendPasswordReminder(Map<String, String> attributes) throws RegistrationException {
        LOG.log(Level.INFO, MessageFormat.format("sendPasswordReminder({0})", attributes));
        Set<ACSIdentity> identities = null;
        Set<ACSIdentity> matchingUsernameIdentities = new HashSet<ACSIdentity>();
        String emailAddress = null;
        String username = null;
        
        Acs acs = null;
        
        try {
             acs = (Acs) srv.createRemoteObject(ACS_HOME, AcsHome.class); 
             if (attributes.containsKey("email")) {
                 // try finding users for that email address
                 emailAddress = attributes.get("email");
                 identities = findUser(acs, EMAIL, emailAddress);
                 if (identities == null || identities.size() == 0) {
                     debug(MessageFormat.format("No users found for email address [{0}]", emailAddress));
                     return false;
                 }
             }
            
            
             if (attributes.containsKey("username")) {
                 username = attributes.get("username");
                
                 if (identities != null && identities.size() > 0) {
                     // already got identities, take any that match
                     for(ACSIdentity identity : identities) {
                         if (matchesUsername(identity, username)) {
                             matchingUsernameIdentities.add(identity);
                         }
                     }
                    
                     if (matchingUsernameIdentities.size() == 0) {
                         debug(MessageFormat.format("No users found for email address [{0}] and username [{1}].", emailAddress, username));
                         setErrorMessage(MessageFormat.format("No users found for email address [{0}] and username [{1}].", emailAddress, username));
                         return false;
                     } else {
                         identities = matchingUsernameIdentities;
                     }
                 } else {
                     // go find users for that username
                     identities = findUser(acs, USERNAME, username);
                     if (identities == null || identities.size() == 0) {
                         debug(MessageFormat.format("No users found for username [{0}]", username));
                         setErrorMessage(MessageFormat.format("No users found for username [{0}]", username));
                         return false;
                     }
                 }
             }
             int total = identities.size();
             int success = 0;
             // mail list of identities
             for (ACSIdentity identity : identities) {
                 ACSLogin login = getLogin(acs, identity);
                 Map<String, ACSExtendedLoginValue> logins = getLogins(acs, identity);
                 if (login != null && logins.size() > 0) {
                         if (sendPasswordReminderEmail(identity, login, logins)) {
                             LOG.info("Password reminder email sent out to identity " + identity.getId());   
                             success++;
                         } else {
                             LOG.error("Password reminder email sending failed for identity "+identity.getId());
                         };
                 }
             }
             if (total == success) return true;
             if (success == 0) {
                 this.setErrorMessage(MessageFormat.format("{0} matching users were found but the system was unable to email the details to any of the matching users.", total, success, total));
             } else {
                 this.setErrorMessage(MessageFormat.format("{0} matching users were found. {1} out of {2} users have been sent out with the password details successfully.", total, success, total));
             }
             return false;
        } catch (RemoteException e) {
            this.setErrorMessage("Error occurred while finding users.");
            throw new RegistrationException("Error occurred while finding users.", e);
        } finally {
            remove(acs);
        }
    }
   
    /**
     * Returns the enabled logins of the identity, keyed by username.
     * 
     * @param acs ACS EJB.
     * @param identity ACSIdentity to load.
     * @return Map of username to full login details.
     * @throws RemoteException.
     */
    private Map<String, ACSExtendedLoginValue> getLogins(Acs acs, ACSIdentity identity) throws RemoteException {
        Set logins = null;
        Map<String, ACSExtendedLoginValue> returnLoginMap = new HashMap<String, ACSExtendedLoginValue>();
        
        logins = identity.filterLoginsByState("ENABLED");
        if (!logins.isEmpty()) {
            Iterator i = logins.iterator();
            while (i.hasNext()) {
                ACSLoginValue login = (ACSLoginValue) i.next();
                if (login.getUsername() != null && !login.getUsername().isEmpty()) {
                    returnLoginMap.put(login.getUsername(), acs.getFullLogin(login.getId()));
                }
            }
        }
        return returnLoginMap;
    }
    
    /**
     * Returns the ACSLogin for the identity.
     * 
     * @param acs ACS EJB.
     * @param identity ACSIdentity to load.
     * @return ACSLogin details, or null if no enabled login has a username.
     * @throws RemoteException.
     */

    private ACSExtendedLoginValue getLogin(Acs acs, ACSIdentity identity) throws RemoteException {
        Set logins = null;
        // the login matched by username, if it belongs to this identity
        ACSLogin found = (matchedLogin != null && identity.getId().equalsIgnoreCase(matchedLogin.getACSIdentity())) ? matchedLogin : null;
        
        if (found == null) {
            logins = identity.filterLoginsByState("ENABLED");
            if (logins.isEmpty()) {
                return null;
            }
            Iterator i = logins.iterator();
            while (i.hasNext()) {
                ACSLoginValue login = (ACSLoginValue) i.next();
                if (login.getUsername() != null && !login.getUsername().isEmpty()) {
                    found = login;
                }
            }
        }
        return (found == null) ? null : acs.getFullLogin(found.getId());   
    }
    
    /**
     * Returns the User identities found by a search on the attribute of 'type'
     * (email address or username).
     * Returns null if no match occurs.
     * 
     * @param acs ACS EJB.
     * @param type String key.
     * @param value String key match value.
     * @return Set containing identity details or null if not found.
     * @throws RegistrationException
     */
    private Set<ACSIdentity> findUser(Acs acs, String type, String value) throws RegistrationException {
        Set<ACSIdentity> returnIdentities = null;
        String localType = null;
        
        try {
            if (EMAIL.equalsIgnoreCase(type)) {
                returnIdentities = findUserByEmail(acs, value);
                localType = "email address";
            } else if (USERNAME.equalsIgnoreCase(type)) {
                returnIdentities = findUserByUsername(acs, value);
                localType = "username";
            }

            if (!returnIdentities.isEmpty()) {
                return returnIdentities;
            }

        } catch (RemoteException e) {
            this.setErrorMessage("Error occurred while finding User record.");
            throw new RegistrationException("Error occurred while finding User record.", e);            
        }
    
        return null;
    }
    

    /**
     * Returns the non third party User identities matching the email address attribute.
     * 
     * @param acs ACS EJB.
     * @param emailAddress String address.
     * @return Set of ACSIdentity containing matching Users.
     * @throws RemoteException 
     * @throws RegistrationException
     */
    private Set<ACSIdentity> findUserByEmail(Acs acs, String emailAddress) throws RemoteException, RegistrationException{
        LOG.log(Level.INFO, MessageFormat.format("findUserByEmail({0})", emailAddress));

        Set<ACSIdentity> personalIdentities = new HashSet<ACSIdentity>();

        ACSIdentity template = new ACSIdentityValue();
        template.addProperty("email", emailAddress);
        ACSIdentityMatcher matcher = new DefaultACSIdentityMatcher(template);
            
        // Retrieve match
        ACSIdentity[] identities = acs.getIdentities(matcher);
        ACSIdentity identity = null;
        for (ACSIdentity i : identities) {
            identity = acs.getIdentity(i.getId(), true);
            if (!isThirdPartyAccount(identity)) {
                personalIdentities.add(identity);
            }
        }

        return personalIdentities;
    }

    /**
     * Returns the non third party User identities matching the username.
     * 
     * @param acs ACS EJB.
     * @param username String username.
     * @return Set of ACSIdentity containing matching Users.
     * @throws RemoteException 
     * @throws RegistrationException
     */
    private Set<ACSIdentity> findUserByUsername(Acs acs, String username) throws RemoteException, RegistrationException{
        LOG.log(Level.INFO, MessageFormat.format("findUserByUsername({0})", username));

        Set<ACSIdentity> personalIdentities = new HashSet<ACSIdentity>();
        ACSIdentity identity = null;

        try {
            // set up a template ACSLogin object with the values we're searching identity.
            ACSLogin template = new ACSLoginValue();
            template.setContext(this.userContext);
            template.setUsername(username);

            // create default instance of ACSLoginMatcher with ACSLogin template as data member
            ACSLoginMatcher matcher = new DefaultACSLoginMatcher(template);

            // Retrieve match
            ACSIdentity [] identities = acs.getIdentitiesForLogins(matcher);

            for (ACSIdentity i : identities) {
                identity = acs.getIdentity(i.getId(), true);
                if (!isThirdPartyAccount(identity)) {
                    personalIdentities.add(identity);
                }
            }

            return personalIdentities;
        } catch (AcsException ae) {
            this.setErrorMessage("Error occurred while finding User record.");
            throw new RegistrationException("Error occurred while finding User record.", ae);
        }
    }

    /**
     * Filters identities by type.
     * 
     * @param identities Set containing one or more ACSIdentity entities.
     * @param identityType valid identity type string.
     * @return Set containing one or more ACSIdentity entities.
     */
    private Set filterByIdentityType(Set identities, String identityType) {
        return filterByIdentityType(identities.toArray(), identityType);
    }

    /**
     * Filters identities by type.
     * 
     * @param identityArray Object[] array containing one or more ACSIdentity objects.
     * @param identityType valid identity type string.
     * @return Set containing one or more ACSIdentity entities.
     */
    private Set filterByIdentityType(Object[] identityArray, String identityType) {
        Set personalIdentities = new HashSet();
        for (int count = 0; count < identityArray.length; count++) {
            ACSIdentity identity = (ACSIdentity) identityArray[count];
            if (identityType.equalsIgnoreCase(identity.getType())) {
                personalIdentities.add(identity);
            }
        }

        return personalIdentities;
    }
    
    /**
     * Checks whether one of the identity's enabled logins has the given username
     * and remembers that login.
     * 
     * @param identity
     * @param username
     * @return true if a matching login was found.
     */
    private boolean matchesUsername(ACSIdentity identity, String username) {
        if (username == null) {
            return false;
        }
        // Get logins and grab first matching username
        Set logins = identity.filterLoginsByState("ENABLED");

        if (!logins.isEmpty()) {
            Iterator i = logins.iterator();
            while (i.hasNext()) {
                ACSLoginValue login = (ACSLoginValue) i.next();
                if (username.equals(login.getUsername())) {
                    matchedLogin = login;
                    return true;
                }
            }
        }

        return false;
    }
  
    /**
     * Works out whether or not the supplied identity is a third party account.
     * 
     * @param identity ACSIdentity
     * @return boolean result.  True if a third party account.
     */
    private boolean isThirdPartyAccount(ACSIdentity identity) {
        Map identityMap = identity.getPropertyMap();
        
        if (identityMap.containsKey("thirdPartyId") && identityMap.get("thirdPartyId") != null) {
            this.thirdPartyAccount = true;
            this.thirdPartyName = (String) identityMap.get("originator");
            return true;
        }
        
        return false;
    }
    

    /**
     * Removes the passed EJB object.  Never interrupt the process.
     * 
     * @param o EJBObject
     */
    private void remove(EJBObject o) {
        if (o != null) {
            try {
                o.remove();
            } catch (Exception ignore) {
            }
        }
    }
    
    /**
     * Sends out a password reminder email to the identity's email address.
     * 
     * @param identity ACSIdentity to mail.
     * @param login ACSLogin details.
     * @param logins Map of username to login details.
     * @return boolean result.  True if email send succeeded.
     */
    private boolean sendPasswordReminderEmail(ACSIdentity identity, ACSLogin login, Map<String, ACSExtendedLoginValue> logins) {
        LOG.log(Level.INFO, "sendConfirmationEmail()");
        LOG.log(Level.INFO, MessageFormat.format("sending mail using host {0}, sender {1}, subject {2}", smtpHost, mailSender, mailSubject));
        LOG.log(Level.INFO, MessageFormat.format("template path {0}, template name {1}", templatePath, templateName));
        try {
            // create the email
            SimpleEmail email = new EmailToFactory().getSimpleEmail();
            email.setCharset("UTF-8");
            email.addAddressee((String) identity.getPropertyMap().get("email"));
            email.setSender(mailSender);
            email.setSubject(mailSubject);
            
            // create the parameters for the template
            SingleTransformationParameters params = new SingleTransformationParameters();
            params.setTemplatePath(templatePath);
            params.setTemplateName(templateName);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("identity", identity);
            map.put("login", login);
            map.put("logins", logins);
            params.setParameterMap(map);
            // apply the template
            FormattingEmailTO fmt = new FormattingEmailTO(email, params);
            FormattedEmailSender sender = new EmailSenderFactory(this.smtpHost).getFormattedEmailSender(fmt);
            sender.sendFormattedEmail(fmt);

            return true;
        } catch (FormatterException e) {
            LOG.log(Level.WARN, "unable to send password reminder e-mail", e);
            this.setErrorMessage("Unable to send password reminder e-mail");
        } catch (MessagingException e) {
            LOG.log(Level.WARN, "Unable to send password reminder e-mail", e);
            this.setErrorMessage("Unable to send password reminder e-mail");
        }

        return false;
    }
    
    /**
     * Writes out a debug notice.
     * 
     * @param message String message text.
     */
    private void debug(String message) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(message);
        }
        this.setErrorMessage(message);
    }
    
}
