/*
 * Registers, updates, displays and deletes user accounts by calling two remote beans: an
 * access-control service (Acs) for lookups and duplicate checks, and a UserManagement service for
 * writes. Callers first fill the instance through its setters (identity type, context, identity
 * and login attribute maps, the extra logins and mail settings), then call one operation, so an
 * instance is stateful and meant for one request at a time. Each operation creates its remote
 * objects through the ServiceLocator and releases them in a finally block. The identity and login
 * fields are filled by the operations and then read by the confirmation e-mail and the getters.
 * RegistrationStateManager objects pick each new login's initial state and send approval e-mails
 * when a login is left pending.
 */
package com.bridatro.registration.delegate;

import com.ingenta.acs.core.interfaces.Acs;
import com.ingenta.acs.core.interfaces.AcsHome;
import com.ingenta.acs.core.values.ACSIdentity;
import com.ingenta.acs.core.values.ACSLogin;
import com.ingenta.acs.core.values.ACSLoginMatcher;
import com.ingenta.acs.core.values.ACSLoginValue;
import com.ingenta.acs.core.values.DefaultACSLoginMatcher;
import com.ingenta.acs.exception.AcsException;
import com.ingenta.acs.util.IPUtils;
import com.ingenta.util.ServiceLocator;
import com.bridatro.email.EmailSenderFactory;
import com.bridatro.email.EmailToFactory;
import com.bridatro.email.FormattedEmailSender;
import com.bridatro.email.FormattingEmailTO;
import com.bridatro.email.SimpleEmail;
import com.bridatro.format.FormatterException;
import com.bridatro.format.SingleTransformationParameters;
import com.bridatro.registration.RegistrationException;
import com.bridatro.registration.validator.EmailAddressValidator;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.IdentityType;
import com.bridatro.user.Person;
import com.bridatro.user.Role;
import com.bridatro.user.SignIn;
import com.bridatro.user.UserManagementException;
import com.bridatro.user.interfaces.UserManagement;
import com.bridatro.user.interfaces.UserManagementHome;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBObject;
import javax.mail.MessagingException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RegistrationDelegate {

    private static final Logger LOG = Logger.getLogger(RegistrationDelegate.class);

    /**
     * Key removed from the login attribute map before it is passed on, since the context is
     * supplied separately through userContext.
     */
    private static final String USER_CTX = "context";

    private static final String COMP_ENV = "java:comp/env/";
    /**
     * Resolves to "ejb/UserManagement": the "java:comp/env/" prefix is cut off before the name
     * reaches the ServiceLocator.
     */
    private static final String USER_MGMT_HOME = stripCompEnv("java:comp/env/ejb/UserManagement");
    private static final String ACS_HOME = stripCompEnv("java:comp/env/ejb/Acs");

    /**
     * Set by the caller; registerUser and updateUser call toString on it, so it must be set before
     * either runs.
     */
    private IdentityType identityType = null;
    private String userContext = null;
    private Map<String,String> identityAttributes = null;
    private Map<String,String> loginAttributes = null;
    /**
     * Each map describes one extra login (username, ipAddress or externalId keys); registerUser,
     * updateUser and validateUserInformation iterate it without a null check, so it must be set,
     * possibly empty, before they run.
     */
    private Set<Map<String,String>> additionalLogins = null;
    
    private ServiceLocator srv = null;
    
    /**
     * Primary login returned by the last register or update call, or by getLogin;
     * sendConfirmationEmail and getRegisteredLogin read it.
     */
    private ACSLogin login = null;
    /**
     * Identity loaded after register, update or fetch; createAdditionalLogin passes it to
     * UserManagement, so it must be loaded before any extra login is created.
     */
    private ACSIdentity identity = null;

    private String smtpHost = null;
    private String mailSender = null;
    private String mailSubject = null;
    private String templatePath = null;
    private String templateName = null;
    
    /**
     * Returns the name unchanged when it lacks the prefix, so it accepts both full and short
     * names.
     */
    private static String stripCompEnv(String ref) {
        if (ref.startsWith(COMP_ENV)) {
            ref = ref.substring(COMP_ENV.length());
        }
        return ref;
    }

    /** Package-private so delegates are only created from within this package. */
    RegistrationDelegate(ServiceLocator loc) {
        this.srv = loc;
    }

    public void setIdentityType(IdentityType t) {
        identityType = t;
    }

    public void setUserContext(String ctx) {
        userContext = ctx;
    }

    public void setIdentityAttributes(Map<String,String> attrs) {
        identityAttributes = attrs;
    }

    public void setLoginAttributes(Map<String,String> attrs) {
        loginAttributes = attrs;
    }
    
    public void setAdditionalLoginAttributes(Set<Map<String,String>> attrs) {
        additionalLogins = attrs;
    }

    public void setAuthenticatedSubject(AuthenticatedSubject subj) {
        // not used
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

    /**
     * Returns the parameter map used for the confirmation e-mail, or null when no e-mail is sent
     * for this identity type.
     */
    public Map<String, Object> registerUser() throws RegistrationException {
    	Map<String, Object> returnMap = null;
    	List<RegistrationStateManager> managerList = new ArrayList<RegistrationStateManager>();

        if (LOG.isDebugEnabled()) {
            LOG.debug("CREATE Identity Properties :::::: " + identityAttributes);
            LOG.debug("CREATE Login Properties :::::: " + loginAttributes);
            LOG.debug("CREATE Optional Login Properties :::::: " + additionalLogins);
        }
        
        // Drops the context entry so that only real login attributes go to UserManagement.
        if (loginAttributes != null) {
        	loginAttributes.remove(USER_CTX);
        }

        // findSignIn returns null, so toRegister is null here and registration goes ahead with
        // empty properties and no parent identity.
        SignIn signIn = findSignIn();
        Person toRegister = findIncompletePersonalUser(signIn);
        LOG.log(Level.INFO, MessageFormat.format("user from prior sign-in to register: {0}", toRegister));
        // Immutable empty map, used as the properties unless a prior incomplete user supplies its
        // own.
        Map<String, String> props = Collections.emptyMap();
        String parentIdentityId = null;
        if (toRegister != null) {
            props = toRegister.getProperties();
            parentIdentityId = props.get("parentIdentityId");
        }

        UserManagement umgmt = null;
        Acs acs = null;
        try {
	        acs = (Acs)srv.createRemoteObject(ACS_HOME, AcsHome.class);
	        // Both duplicate checks run before the UserManagement bean is created, so a clash
	        // fails fast without a write.
	        if (usernameExists(acs, loginAttributes)) {
	        	throw new RegistrationException("username is already in use");
	        }
	        if (emailAddressExists(acs, identityAttributes)) {
	        	throw new RegistrationException("email address is already in use");
	        }
	        umgmt = (UserManagement)srv.createRemoteObject(USER_MGMT_HOME, UserManagementHome.class);
        		// Only acts for INSTITUTION identities; for other types it returns at once.
        		validateUserInformation(acs);
	        // Sets the login field; the next line needs its identity id to load the new identity.
	        createUser(umgmt, parentIdentityId, props);
	        // Must come before the loop, because createAdditionalLogin sends this identity along
	        // with each extra login.
	        identity = acs.getIdentity(login.getACSIdentity());
	        for (Map<String,String> attrs : additionalLogins) {
	        	RegistrationStateManager manager = getCreateLoginStateManager(attrs);
	            if (manager != null) {
	                LOG.debug("REG MANAGER: " + manager.hasConfiguration() + " :: initial state = " + manager.getInitialState());
	            }
	            // Writes the initial state into the caller's map; with no manager or no initial
	            // state the value is "ENABLED".
	            attrs.put("state", getStateFromManager(manager));
	        	ACSLogin additionalLogin = createAdditionalLogin(umgmt, attrs);
	        	// A manager is kept for e-mail only when it has configuration and the login was
	        	// really created.
	        	if (manager != null && manager.hasConfiguration() && additionalLogin != null) {
	        		manager.setLogin(additionalLogin);
	        		managerList.add(manager);
	        	}
	        }
        } catch (RemoteException e) {
        	// Any remote failure, including one from the duplicate checks, is reported with this
        	// message.
        	throw new RegistrationException("user appears to have been registered, but unable to locate registered identity", e);
        } finally {
        	// Runs even when a bean was never created, since remove ignores null.
        	remove(acs);
        	remove(umgmt);
        }
        
        // INSTITUTION always sends; PERSONAL sends only if the primary login has a username. This
        // branch needs loginAttributes to be non-null.
        if ((identityType == IdentityType.INSTITUTION) || //Will send email for INSTITUTION
        		((identityType == IdentityType.PERSONAL) && loginAttributes.containsKey("username"))) { //Will send email only for username
        	// Sent before the approval e-mails, which are handled one by one for the kept
        	// managers.
        	returnMap = sendConfirmationEmail();
        	//Sending email for all logins which has a pending state as ENABLED can not send email.
        	for (RegistrationStateManager mgr : managerList) {
        		// An approval e-mail goes out only when configured and when the initial state
        		// differs from the approval state; a login created directly in its approved state
        		// gets none.
        		if (mgr.hasConfiguration() && mgr.getConfig().isSendEmail() && !mgr.getInitialState().equals(mgr.getApprovalState())) {
        			mgr.sendInitialEmail(identity, templatePath, smtpHost);
        			LOG.debug("SENDING EMAIL: identity = " + identity.getId() + " :: loginid = " + mgr.getLogin().getId());
        		}
        	}
        }
        return returnMap;
    }

    /**
     * Checks that IP ranges and external ids asked for by an institution are not held by another
     * identity. With no "id" attribute it is a create and any match fails; with an "id" a match
     * fails only if it belongs to a different identity, compared without case.
     */
    private void validateUserInformation(Acs acs) throws RegistrationException {
    	try {
	    	if (identityType == IdentityType.INSTITUTION) {
		    	for (Map<String,String> loginMap : additionalLogins) {
		    		if (loginMap.containsKey("ipAddress")) {
		    			// Several ranges may be given in one value split on ";", so "a;b" is
		    			// checked as two separate templates.
		    			String[] ipAddresses = (loginMap.get("ipAddress")).split(";");
		    			for (int i = 0; i < ipAddresses.length; i++) {
		    				ACSLoginMatcher matcher = new DefaultACSLoginMatcher(getIPTemplate(ipAddresses[i]));
		    				ACSIdentity[] identities = acs.getIdentitiesForLogins(matcher);

		    				if (!identityAttributes.containsKey("id") && identities.length > 0) { //CREATE Scenario
		    					throw new RegistrationException("IP Range in use", new Throwable("IP Range is already in use."));
		    				} else if (identityAttributes.containsKey("id") && identities.length > 0) { //UPDATE Scenario
		    					String identityId = identityAttributes.get("id");
		    					for (ACSIdentity identity : identities) { //No Support for updating inherited IP addresses
		    						if (!identity.getId().equalsIgnoreCase(identityId)) {
		    							throw new RegistrationException("IP Range in use", new Throwable("IP Range is already in use."));
		    						}
		    					}
		    				}
		    			}
		    		} else if (loginMap.containsKey("externalId")) {
		    			isExternalIdInUse(acs, loginMap.get("externalId"));
		    		}
		    	}
		    	
		    	// The primary login's external id is checked only on update; on create just the
		    	// extra logins are checked.
		    	if (identityAttributes.containsKey("id") && loginAttributes.containsKey("externalId")) { //UPDATE Scenario
		    		isExternalIdInUse(acs, loginAttributes.get("externalId"));
		    	}
	    	}
    	} catch(AcsException ae) {
    		// AcsException from the lookup is reported as missing information, while remote
    		// failures get a generic message.
    		throw new RegistrationException("Missing Information", ae);
    	} catch(RemoteException re) {
    		throw new RegistrationException("Error", re);
    	}	
    }
    
    /**
     * Throws when the id is taken and returns normally when it is free. Only ENABLED logins in the
     * current context are matched, so a pending login with the same external id does not count as
     * a clash.
     */
    private void isExternalIdInUse(Acs acs, String externalId) throws AcsException, RemoteException, RegistrationException {
    	ACSLogin templateLogin = new ACSLoginValue();
		templateLogin.setContext(userContext);
		templateLogin.setExternalId(externalId);
		templateLogin.setState("ENABLED");
		ACSLoginMatcher lm = new DefaultACSLoginMatcher(templateLogin);
		ACSIdentity[] identities = acs.getIdentitiesForLogins(lm);

		if (!identityAttributes.containsKey("id") && identities.length > 0) {
			throw new RegistrationException("External id already in use.", new Throwable("External id is already in use. Please select an External Id which is assigned for your institution."));
		} else if (identityAttributes.containsKey("id") && identities.length > 0) {
			String identityId = identityAttributes.get("id");
			for (ACSIdentity identity : identities) {
    					if (!identity.getId().equalsIgnoreCase(identityId)) {
					throw new RegistrationException("External id already in use.", new Throwable("External id is already in use. Please select an External Id which is assigned for your institution."));
    				}
    			}
    		}
    	}
    
    /**
     * Builds a login template that matches by IP range. Row 0 of the parsed array holds the low
     * octets and row 1 the high ones; for example [[10,0,0,0],[10,0,0,255]] gives part 4 the range
     * 0 to 255 and fixes the first three parts.
     */
    private ACSLogin getIPTemplate(String IPAddress) throws RegistrationException {
    	int[][] ipAddress = null;
    	try {
    		ipAddress = IPUtils.parseIPRange(IPAddress);
    	} catch (IllegalArgumentException ie) {
    		// A parse failure turns into a RegistrationException, so the caller sees one exception
    		// type for bad input.
    		throw new RegistrationException("Invalid IP Address Found", ie);
    	}
    	
    	ACSLogin template = new ACSLoginValue();
	    	template.setContext(userContext);
	    	template.setIPPart1Lo(ipAddress[0][0]);
	    	template.setIPPart1Hi(ipAddress[1][0]);
	    	template.setIPPart2Lo(ipAddress[0][1]);
	    	template.setIPPart2Hi(ipAddress[1][1]);
	    	template.setIPPart3Lo(ipAddress[0][2]);
	    	template.setIPPart3Hi(ipAddress[1][2]);
	    	template.setIPPart4Lo(ipAddress[0][3]);
	    	template.setIPPart4Hi(ipAddress[1][3]);
    	
		return template;
    }
    
    /**
     * Updates an existing identity and its logins. identityAttributes must hold "id", which is
     * used to reload the identity afterwards. No parent identity or properties are sent, and
     * approval e-mails go out only for INSTITUTION.
     */
    public void updateUser() throws RegistrationException {
    	if (loginAttributes != null) {
    		loginAttributes.remove(USER_CTX);
    	}
        Map<String, String> props = Collections.emptyMap();
        String parentIdentityId = null;
        if (LOG.isDebugEnabled()) {
            LOG.debug("Identity Properties :::::: " + identityAttributes);
            LOG.debug("Login Properties :::::: " + loginAttributes);
            LOG.debug("Optional Login Properties :::::: " + additionalLogins);
        }
        
        // Compared through toString, so identityType must be non-null here.
        if (IdentityType.INSTITUTION.toString().equals(identityType.toString())) {
            // Maps the admin fields of the profile form onto the standard login keys before
            // validation and saving.
            convertLoginAttributesForSave();
        }

        UserManagement umgmt = null;
        List<RegistrationStateManager> managerList = new ArrayList<RegistrationStateManager>();
        Acs acs = null;
        try {
	        acs = (Acs)srv.createRemoteObject(ACS_HOME, AcsHome.class);
	        umgmt = (UserManagement)srv.createRemoteObject(USER_MGMT_HOME, UserManagementHome.class);
        	
        	validateUserInformation(acs);
        	
        	// An oldpassword value of "new" marks a username login that is being added instead of
        	// changed. Its state comes from the username-create manager, and the manager gets a
        	// login holding only the username.
        	if (loginAttributes.containsKey("oldpassword") && "new".equals(loginAttributes.get("oldpassword"))) {
        		RegistrationStateManager manager = RegistrationStateManagerFactory.getUsernameCreateManager();
        		loginAttributes.put("state", getStateFromManager(manager));
        		ACSLogin login = new ACSLoginValue();
        		login.setUsername(loginAttributes.get("username"));
        		if (manager != null && manager.hasConfiguration()) {
        			manager.setLogin(login);
        			managerList.add(manager);
        		}
        	}
        	// When an IP login is being edited, the update manager's initial state is written into
        	// loginAttributes, replacing the state set just above if both cases apply.
        	if (loginAttributes.containsKey("ipLoginId")) {
        		RegistrationStateManager manager = RegistrationStateManagerFactory.getIpaddressUpdateManager();
    	    	loginAttributes.put("state", getStateFromManager(manager));
            	if(manager != null && manager.hasConfiguration()) {
            		// The manager gets a login that holds only the id and shares the
            		// loginAttributes map.
            		setDummyLogin(manager, loginAttributes);
                		manager.setIdentityType(identityType);
                managerList.add(manager);
        		}
        	}
        	// Replaces the login field with the updated primary login.
        	this.login = umgmt.updateUser(identityType.toString(), userContext, parentIdentityId, identityAttributes, loginAttributes, props);
    	    // Reloaded by id so that the extra logins below attach to this identity and the
    	    // e-mails use current data.
    	    identity = acs.getIdentity(identityAttributes.get("id"));
    	    // Same flow as in registerUser: each extra login gets its state from its manager and
    	    // is kept for e-mail only if configured and created.
    	    for (Map<String,String> attrs : additionalLogins) {
		        RegistrationStateManager manager = getCreateLoginStateManager(attrs);
            if (manager != null) {
                LOG.debug("UPDATE REG MANAGER: " + manager.hasConfiguration() + " :: initial state = " + manager.getInitialState());
            }
            attrs.put("state", getStateFromManager(manager));
		        ACSLogin additionalLogin = createAdditionalLogin(umgmt, attrs);
		    	if (manager != null && manager.hasConfiguration() && additionalLogin != null) {
                LOG.debug("UPDATE LOGIN Attrs : " + attrs);
		    		manager.setLogin(additionalLogin);
		    		managerList.add(manager);
                LOG.debug("Added manager to send email for ?.CREATE : " + additionalLogin);
		    	}
		    }
        
        	if (identityType == IdentityType.INSTITUTION) {
        		//Sending email for all logins which has a pending state as ENABLED can not send email.
        		for (RegistrationStateManager mgr : managerList) {
    			if (mgr.hasConfiguration() && mgr.getConfig().isSendEmail() && !mgr.getInitialState().equals(mgr.getApprovalState())) {
    				mgr.sendInitialEmail(identity, templatePath, smtpHost);
    				LOG.debug("SENDING EMAIL: identity = " + identity.getId() + " :: loginid = " + mgr.getLogin().getId());
    			}
    		}
    	}
        	
        } catch (UserManagementException e) {
        	LOG.log(Level.ERROR, "Unable to update user", e);
            // The UserManagement message is passed through, so getErrorMessage's fallback can show
            // it.
            throw new RegistrationException(e.getMessage(), e);
        } catch (RemoteException e) {
        	throw new RegistrationException("user appears to have been registered, but unable to locate registered identity", e);
	} finally {
		remove(acs);
		remove(umgmt);
	} 
    }

    /**
     * Loads the identity with the flag set to true, stores it in the identity field and returns it
     * flattened by convertIdentityIntoFlatMapForDisplay.
     */
    public Map fetchUserDetails(String identityId) throws RegistrationException {
        Acs acs = null;
        try {
            acs = (Acs)srv.createRemoteObject(ACS_HOME, AcsHome.class);
	    identity = acs.getIdentity(identityId, true);
            LOG.log(Level.INFO, "Identity MAP from ACS : " + identity.getAsMap(false, true));
        	return convertIdentityIntoFlatMapForDisplay(identity.getAsMap(false, true));
        } catch (RemoteException e) {
        	throw new RegistrationException("Unable to locate registered identity.", e);
        } finally {
            remove(acs);
        }
    }    
    
    /**
     * Deletes a login, either at once or pending approval. A loginType other than "username" or
     * "ipaddress" leaves the manager null, which makes the delete immediate.
     */
    public void deleteLogin(String loginType, String loginId) throws RegistrationException {
    	LOG.info(MessageFormat.format("deleteLogin({0}, {1})", loginType, loginId));
    	UserManagement umgmt = null;
        Acs acs = null;
        RegistrationStateManager manager = null;
        
        try {
	        acs = (Acs)srv.createRemoteObject(ACS_HOME, AcsHome.class);
	        umgmt = (UserManagement)srv.createRemoteObject(USER_MGMT_HOME, UserManagementHome.class);
        	
        	if ("username".equals(loginType)) {
        		manager = RegistrationStateManagerFactory.getUsernameDeleteManager();
	    	} else if ("ipaddress".equals(loginType)) {
	    		manager = RegistrationStateManagerFactory.getIpaddressDeleteManager();
	    	}
	    	
	    	// Immediate when there is no manager, no configuration, or when the initial and
	    	// approval states are equal, meaning no approval step.
	    	boolean isImmediateDelete = (manager == null || !manager.hasConfiguration() || manager.getInitialState().equals(manager.getApprovalState())) ? true : false;
	    	
	        umgmt.deleteLogin(loginId, isImmediateDelete);
	        //Sending email for all logins which has a pending state as ENABLED can not send email.
	    	if (manager != null && !isImmediateDelete && manager.getConfig().isSendEmail() && !manager.getInitialState().equals(manager.getApprovalState())) {
	    		manager.setLogin(acs.getLogin(loginId, (String)null));
	    		manager.sendInitialEmail(acs.getIdentity(manager.getLogin().getACSIdentity(), false), templatePath, smtpHost);
	    		LOG.debug("SENDING EMAIL: identity = " + manager.getLogin().getACSIdentity() + " :: loginid = " + loginId);
	    	}
        } catch (UserManagementException e) {
        	LOG.log(Level.ERROR, "unable to update user", e);
        	throw new RegistrationException("unable to update user", e);
        } catch (RemoteException e) {
        	throw new RegistrationException("user appears to have been registered, but unable to locate registered identity", e);
        } finally {
            remove(acs);
            remove(umgmt);
        }
    }

    private SignIn findSignIn() {
        // no signed-in subject is looked up; there is never a prior sign-in
    	return null;
    }

    /**
     * Returns the first incomplete Person among the sign-in's principals, or null when there is no
     * sign-in or every person is complete.
     */
    private Person findIncompletePersonalUser(SignIn signIn) {
        Person incomplete = null;
        if (signIn != null) {
            for (Person p : signIn.getPrincipals(Person.class)) {
            	if (!p.isComplete()) {
            		incomplete = p;
            		break;
            	}
            }
        }
        return incomplete;
    }

    /**
     * Both failure types are logged and rethrown with the same message; on success the login field
     * holds the new primary login.
     */
    private void createUser(UserManagement umgmt, String parentIdentityId, Map<String,String> props) throws RegistrationException {
        try {
            this.login = umgmt.registerUser(identityType.toString(), userContext, parentIdentityId,
            				identityAttributes, loginAttributes, props);

        	} catch (UserManagementException e) {
        		LOG.log(Level.ERROR, "unable to register user", e);
        		throw new RegistrationException("unable to register user", e);
		} catch (RemoteException e) {
			LOG.log(Level.ERROR, "unable to register user", e);
			throw new RegistrationException("unable to register user", e);
		}
    }
    
    /**
     * Reads the identity field, so it must run after the identity is loaded. The message says the
     * main registration succeeded because this runs only after the primary user exists.
     */
    private ACSLogin createAdditionalLogin(UserManagement umgmt, Map<String,String> attrs) throws RegistrationException {
        try {
            return umgmt.createLogin(userContext, attrs, identity);
        	} catch (UserManagementException e) {
       		throw new RegistrationException("main registration was successful, but unable to create additional login", e);
		} catch (RemoteException e) {
			throw new RegistrationException("main registration was successful, but unable to create additional login", e);
		}
    }
    
    /**
     * When a map has both keys, the username manager wins because it is assigned last. A map with
     * neither, such as one with only externalId, gets no manager.
     */
    private RegistrationStateManager getCreateLoginStateManager(Map<String,String> attrs) {
    	RegistrationStateManager manager = null;
    	if (attrs.get("ipAddress") != null) {
    		manager = RegistrationStateManagerFactory.getIpaddressCreateManager();
    	}
    	if (attrs.get("username") != null) {
    		manager = RegistrationStateManagerFactory.getUsernameCreateManager();
    	}
		return manager;
    }

    
    /**
     * Sends the confirmation mail built from the template and returns the parameter map given to
     * it. Formatting or mail errors are only logged, so the map is returned either way. Requires
     * identity and login to be loaded.
     */
    private Map<String, Object> sendConfirmationEmail() {
    	LOG.log(Level.INFO, "sendConfirmationEmail()");
    	LOG.log(Level.INFO, MessageFormat.format("sending mail using host {0}, sender {1}, subject {2}",
    			smtpHost, mailSender, mailSubject));
    	LOG.log(Level.INFO, MessageFormat.format("template path {0}, template name {1}",
    			templatePath, templateName));

    	Map<String, Object> map = new HashMap<String,Object>();
        try {
            SimpleEmail email = new EmailToFactory().getSimpleEmail();
            email.setCharset("UTF-8");
            // The addressee is the identity's "email" property, not the submitted attributes.
            email.addAddressee((String)identity.getPropertyMap().get("email"));
            email.setSender(mailSender);
            email.setSubject(mailSubject);
            SingleTransformationParameters params = new SingleTransformationParameters();
            params.setTemplatePath(templatePath);
            params.setTemplateName(templateName);
            map.put("identity", identity); //identity TO
            map.put("login", login); //Login TO
            map.put("identityMap", identity.getAsMap(false)); //Identity as Map
            map.put("loginMap", login.getAsMap(false)); //Login as Map
            // For institutions, IP logins are joined into one string and the last username login
            // becomes "userlogin".
            if (identityType == IdentityType.INSTITUTION) {
            	String ipString = "";
            	for (Iterator iter = additionalLogins.iterator(); iter.hasNext();) {
            		Map<String,String> login = (Map<String,String>)iter.next();
            		if (login.containsKey("ipAddress")) {
            			ipString = ipString + "; " + login.get("ipAddress");
            		} else if (login.containsKey("username")) {
            			map.put("userlogin", login);
            		}
            	}
            	if (!ipString.isEmpty()) {
	            	Map<String,String> loginMap = new HashMap<String,String>();
	            	loginMap.put("ipAddress", ipString.substring(2));
	            	map.put("iplogin", loginMap);
            	}
            }
            params.setParameterMap(map);
            FormattingEmailTO fmt = new FormattingEmailTO(email, params);
            FormattedEmailSender sender = new EmailSenderFactory(smtpHost).getFormattedEmailSender(fmt);
            sender.sendFormattedEmail(fmt);
        } catch (FormatterException e) {
            LOG.log(Level.WARN, "unable to send e-mail", e);
        } catch (MessagingException e) {
            LOG.log(Level.WARN, "unable to send e-mail", e);
		}
        return map;
    }

    /**
     * Releases a bean and ignores null and any failure, so cleanup in finally blocks never hides
     * the first exception.
     */
    private void remove(EJBObject o) {
        if (o != null) {
            try { o.remove(); } catch (Exception e) {}
        }
    }

    /**
     * Builds a user-facing message for a failed registration or update by querying ACS for the
     * likely cause, falling back to the exception message, or "null" when ex is null.
     */
    public String getErrorMessage(RegistrationException ex) {
        LOG.log(Level.INFO, "getErrorMessage(...)");
        String msg = null;
        Acs acs = null;

        try {
            acs = (Acs)srv.createRemoteObject(ACS_HOME, AcsHome.class);
            // An "id" attribute marks the profile page, where only the old password is checked,
            // using the loginId and oldpassword attributes.
            if (identityAttributes.containsKey("id")) {
            	//If its a Profile Page
            	if (!acs.verifyLoginPassword(loginAttributes.get("loginId"), loginAttributes.get("oldpassword"))) {
	            msg = MessageFormat.format("Invalid password entered for username {0}.", loginAttributes.get("username"));
	        }
            } else {
            	//If its a Registration Page
	        	String username = loginAttributes.get("username");
	        	// Checks are tried in order (primary username, extra usernames, e-mail), and each
	        	// later check runs only when no earlier message was set.
	        	if (usernameExists(acs, loginAttributes)) {
	        		msg = MessageFormat.format("The username {0} is already in use.", username);        		
	        	}
	        	if (msg == null) {
	        		// Within this loop a later match overwrites an earlier one, so the last
	        		// clashing username is reported.
	        		for (Map<String,String> login : additionalLogins) {
	        			username = login.get("username");
	        			if (usernameExists(acs, login)) {
	            			msg = MessageFormat.format("The institution and administrator has been registered successfully, but the username {0} is already in use.", username);
	            		}
	        		}
	        	}
	        	if (msg == null) {
	        		if (emailAddressExists(acs, identityAttributes)) {
	        			msg = MessageFormat.format("The e-mail address {0} is already registered for another account.", identityAttributes.get("email"));
	        		}
	        	}
	        	// On the registration page the cause's message is added, either alone or after the
	        	// message found above.
	        	if (ex != null && ex.getCause() != null) {
	        		if (msg == null) {
	        			msg = "Additional Information: " + ex.getCause().getMessage();
	        		} else {
	        			msg = msg + " Additional Information: " + ex.getCause().getMessage();
	        		}
	        	}
            }
        } catch (RemoteException e) {
            // there is a problem retrieving the cause, so we'll just ignore
            // this and retrieve the original exception message
        	LOG.log(Level.ERROR, "unable to query ACS for cause of registration error", e);
        } finally {
            remove(acs);
        }

        if (msg == null) {
            msg = (ex == null) ? "null" : ex.getMessage();
        }
        LOG.log(Level.INFO, "returning error message: " + msg);
        return msg;
    }

    /**
     * Counts a login with this username in the current context in any state, since the template
     * sets no state.
     */
    private boolean usernameExists(Acs acs, Map<String,String> loginAttrs) throws RemoteException {
        String username = loginAttrs.get("username");
        LOG.log(Level.DEBUG, MessageFormat.format("usernameExists({0})", username));
        ACSLogin template = new ACSLoginValue();
        template.setContext(userContext);
        template.setUsername(username);
        ACSLoginMatcher m = new DefaultACSLoginMatcher(template);
        ACSLogin[] logins = acs.getLogins(m);
        return (logins.length > 0);
    }

    /**
     * Inverts the validator: a value that is not valid for this type and context is treated as
     * already registered.
     */
    private boolean emailAddressExists(Acs acs, Map<String,String> identityAttrs) throws RemoteException {
        String email = identityAttrs.get("email");
        LOG.log(Level.DEBUG, MessageFormat.format("emailAddressExists({0},{1})", identityType, email));
        EmailAddressValidator v = new EmailAddressValidator();
        v.setAcs(acs);
        return !v.isValid(null, identityType, userContext, "email", email);
    }

    public ACSLogin getRegisteredLogin() {
            return login;
    }

	/**
	 * Overwrites the login field, setting it to null on a remote failure, so getRegisteredLogin
	 * then returns this result.
	 */
	public ACSLogin getLogin(String loginId) {
		Acs acs = null;
		try {
			acs = (Acs)srv.createRemoteObject(ACS_HOME, AcsHome.class);
			login = acs.getLogin(loginId, (String)null);
		} catch (RemoteException e) {
			LOG.log(Level.ERROR, MessageFormat.format("unable to find login id {0}", loginId), e);
			login = null;
		} finally {
			remove(acs);
		}
		return login;
	}

    public ACSIdentity getRegisteredIdentity() {
        return identity;
    }

    /**
     * Flattens the identity map for the form, changing the given map in place. Identity properties
     * move to the top level. The administrator login supplies the admin id and name. Other logins
     * feed the username and IP lists, and ENABLED IP logins are joined with ";" into "ipAddress",
     * with their ids in the same order in "ipAddressLoginIds".
     */
    private Map convertIdentityIntoFlatMapForDisplay(Map flatMap) {
    	List<Map<String,String>> userNameList = new ArrayList<Map<String,String>>();
    	List<Map<String,String>> ipAddressList = new ArrayList<Map<String,String>>();
    	if (flatMap.get("properties") != null) {
    		flatMap.putAll((Map) flatMap.remove("properties"));
    	}

    	if (flatMap.get("logins") != null) {
    		Map<String, Map<String, Object>> logins = (Map<String, Map<String, Object>>) flatMap.remove("logins");
    		Iterator<String> keys = (logins.keySet()).iterator();
    		while(keys.hasNext()) {
    			Map<String, Object> login = logins.get(keys.next());
    			// Every login map must hold a properties map, or the role lookup fails.
    			if (Role.Administrator.toString().equals(((Map)login.get("properties")).get("role"))) {
    				flatMap.put("admloginId", login.get("loginId"));
    				flatMap.put("adminusrname", login.get("username"));
    			} else {
    				if (login.containsKey("username")) {
    					userNameList.add(extractUserNameDetails(login));
    				}
    				if (login.containsKey("ipaddress")) {
    					ipAddressList.add(extractIPaddressDetails(login));
    					// Only ENABLED IP logins go into the joined string; pending ones appear
    					// only in oldipaddresses.
    					if (login.containsKey("state") && "ENABLED".equals(login.get("state"))) {
    						if (flatMap.get("ipAddress") != null) {
    							StringBuilder sb = new StringBuilder((String)flatMap.get("ipAddress")).append(";").append(login.get("ipaddress"));
    							StringBuilder sbloginIds = new StringBuilder((String)flatMap.get("ipAddressLoginIds")).append(";").append(login.get("loginId"));
    							flatMap.put("ipAddress", sb.toString());
    							flatMap.put("ipAddressLoginIds", sbloginIds.toString());
    						} else {
    							flatMap.put("ipAddress", login.get("ipaddress"));
    							flatMap.put("ipAddressLoginIds", login.get("loginId"));
    						}
    					}
    				}
    				if (login.containsKey("externalId")) {
    					// With several ENABLED external-id logins, the last one in the logins
    					// map's iteration order is kept; referringURL works the same way.
    					if ("ENABLED".equals(login.get("state"))) {
					flatMap.put("externalId", login.get("externalId"));
        				} 
    				}
    				if (login.containsKey("referringURL")) {
					flatMap.put("referringURL", login.get("referringURL"));
    			}
    		}
    	}
    		// Fills the single username fields only when there is exactly one non-admin username
    		// login and it is ENABLED.
    		if (userNameList.size() == 1 && "ENABLED".equals(userNameList.get(0).get("state"))) {
    			flatMap.put("loginId", userNameList.get(0).get("loginId"));
    			flatMap.put("username", userNameList.get(0).get("username"));
    		}
    		if (!userNameList.isEmpty()) {
    			flatMap.put("oldauthusernames", userNameList);
    		}
    		if (!ipAddressList.isEmpty()) {
    			flatMap.put("oldipaddresses", ipAddressList);
    		}
    	}
    	LOG.log(Level.INFO, "Converted FLAT MAP for display : " + flatMap);
    	return flatMap;
    }
    
    /**
     * Runs only when the form sent an old admin password; it renames the admin fields to loginId,
     * username, oldpassword and password. A missing source key leaves null under the new key.
     */
    private void convertLoginAttributesForSave() {
    	if (loginAttributes.containsKey("oldadminpassword")) {
    		loginAttributes.put("loginId", loginAttributes.remove("admloginId"));
			loginAttributes.put("username", loginAttributes.remove("adminusrname"));
			loginAttributes.put("oldpassword", loginAttributes.remove("oldadminpassword"));
			loginAttributes.put("password", loginAttributes.remove("newadminpassword"));
    	}
    }
    
    /**
     * Copies the display fields of a username login; the login must hold an "audit" map, and
     * comments are copied only when present.
     */
    private Map<String, String> extractUserNameDetails(Map<String, Object> login) {
    	Map<String, String> usernameMap = new HashMap<String, String>() ;
    	usernameMap.put("loginId", (String)login.get("loginId"));
    	usernameMap.put("username", (String)login.get("username"));
    	usernameMap.put("state", (String)login.get("state"));
    	if (((Map)login.get("audit")).containsKey("comments")) {
	    	usernameMap.put("comments", (String)((Map)login.get("audit")).get("comments"));
    	}
    	return usernameMap;
    }
    
    /**
     * Like extractUserNameDetails, but also copies the pending newValue and deleteRequested
     * markers from the properties map, which must be present.
     */
    private Map<String, String> extractIPaddressDetails(Map<String, Object> login) {
    	Map<String, String> ipMap = new HashMap<String, String>() ;
    	ipMap.put("loginId", (String)login.get("loginId"));
    	ipMap.put("ipaddress", (String)login.get("ipaddress"));
    	ipMap.put("state", (String)login.get("state"));
    	Map properties = (Map)login.get("properties");
    	if (properties.containsKey("newValue")) {
    		ipMap.put("newValue", (String)(properties).get("newValue"));
    	}
    	if (properties.containsKey("deleteRequested")) {
    		ipMap.put("deleteRequested", (String)properties.get("deleteRequested"));
    	}
    	if (((Map)login.get("audit")).containsKey("comments")) {
	    	ipMap.put("comments", (String)((Map)login.get("audit")).get("comments"));
    	}
    	return ipMap;
    }
    
    /**
     * Returns the live map, so changes the operations made, such as removing the context entry,
     * are visible to the caller.
     */
    public Map<String, String> getIdentityAttributes() {
    	return this.identityAttributes;
    }

    public Map<String, String> getLoginAttributes() {
    	return this.loginAttributes;
    }
    
    /**
     * Falls back to "ENABLED" when there is no manager or it has no initial state, so such logins
     * are active at once.
     */
    private String getStateFromManager(RegistrationStateManager manager) {
    	return manager != null && manager.getInitialState() != null ? manager.getInitialState() : "ENABLED";
    }
    
    /**
     * The manager gets a login holding only the id from ipLoginId, plus the full attribute map,
     * which it shares with loginAttributes.
     */
    private void setDummyLogin(RegistrationStateManager manager, Map<String, String> attr) {
    	ACSLogin newLogin = new ACSLoginValue();
    	newLogin.setId(attr.get("ipLoginId"));
    	manager.setLogin(newLogin);
    	manager.setLoginAttrs(attr);
    }
}
