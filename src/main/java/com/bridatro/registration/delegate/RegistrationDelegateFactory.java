/*
 * Turns a registration form request into a RegistrationDelegate, and also builds lighter delegates
 * for fetching details, deleting a login and password reminders. createDelegate first sets the
 * create or update action from the request. It then reads and checks the identity fields of
 * identityConfig and walks loginConfigs to gather one main login map and a set of optional logins,
 * splitting semicolon-separated IP lists. Mail settings come from the request's skin properties.
 * The action field is instance state that each createDelegate call rewrites and its helpers read.
 * prepareAttributesForRequest runs the field mapping in reverse, from property names back to form
 * input names.
 */
package com.bridatro.registration.delegate;

import com.ingenta.acs.util.IPUtils;
import com.ingenta.jsp.skins.Skin;
import com.ingenta.jsp.skins.SkinUtils;
import com.ingenta.servlet.HandlerUtils;
import com.ingenta.util.ServiceLocator;
import com.bridatro.registration.RegistrationException;
import com.bridatro.registration.config.RegistrationConfig;
import com.bridatro.registration.config.RegistrationField;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.IdentityType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RegistrationDelegateFactory {

    private static final Logger LOG = Logger.getLogger(RegistrationDelegateFactory.class);

    /**
     * Keys read from the skin properties; in the patterns containing {0}, MessageFormat fills the
     * placeholder with the identity type's string form, so a type printing as X gives
     * registration-X-Subject.
     */
    private static final String SMTP_HOST = "mailHost";

    private static final String EMAIL_SENDER = "registrationSender";

    private static final String EMAIL_SUBJECT = "registrationSubject";

    private static final String EMAIL_SUBJECT_BY_TYPE = "registration-{0}-Subject";

    private static final String TEMPLATE_PATH = "velocityTemplatePath";

    private static final String TEMPLATE_TEMPLATE = "registration-{0}-email";

    /**
     * Has no {0} placeholder, so the MessageFormat call in createPasswordReminderDelegate returns
     * it unchanged whatever the identity type.
     */
    private static final String PASSWORD_REMINDER_TEMPLATE = "password-reminder-email";

    private static final String PASSWORD_REMINDER_SENDER = "passwordReminderSender";

    private static final String PASSWORD_REMINDER_SUBJECT = "passwordReminderSubject";
    
    private static final String VELOCITY = "velocity";

    /**
     * Copied into every delegate this factory builds; type also selects the type-specific mail
     * subject and template name.
     */
    private IdentityType type = null;

    private String userContext = null;

    /**
     * Supplies the identity fields read by validateIdentityAttributes and
     * prepareAttributesForRequest; if any of its required fields is absent, createDelegate throws.
     */
    private RegistrationConfig identityConfig = null;

    /**
     * Each login config carries an action, a required flag and its fields; createDelegate uses
     * only the configs whose action matches the current one or is all.
     */
    private Set<RegistrationConfig> loginConfigs = null;

    /**
     * Rewritten by setAction at the start of each createDelegate call and read by isUpdateAction
     * and the login loop during it, so it holds the action of the latest request this instance
     * handled.
     */
    private RegistrationConfig.ActionType action = RegistrationConfig.ActionType.create;
    
    public RegistrationDelegateFactory(
            IdentityType identityType,
            String loginContext,
            RegistrationConfig identityConfiguration,
            Set<RegistrationConfig> loginConfigurations) {
        this.type = identityType;
        this.userContext = loginContext;
        this.identityConfig = identityConfiguration;
        this.loginConfigs = loginConfigurations;
    }

    public String getUsernameParameterName() {
        return getLoginParameterName("username");
    }

    public String getPasswordParameterName() {
        return getLoginParameterName("password");
    }

    /**
     * Non-required configs are skipped unless the set holds exactly one config. The break leaves
     * only the inner loop, so a later matching config overwrites an earlier one. Returns null when
     * no config has the property.
     */
    private String getLoginParameterName(String loginAttributeName) {
        String name = null;
        for (RegistrationConfig lc : loginConfigs) {
            if (!lc.isRequired() && (loginConfigs.size() != 1)) {
                continue;
            }
            for (RegistrationField rf : lc.getSupportedFields()) {
                if (loginAttributeName.equals(rf.getPropertyName())) {
                    name = rf.getInputName();
                    break;
                }
            }
        }
        return (name);
    }

    /**
     * Throws RegistrationException when a required identity field or a required login config's
     * fields are missing; optional configs that fail are dropped instead.
     * shouldFilterNonACSProperties applies only to identity fields, since login configs are always
     * validated without filtering.
     */
    public RegistrationDelegate createDelegate(
            HttpServletRequest request,
            boolean shouldFilterNonACSProperties)
            throws RegistrationException {
    	
    	// Must run first, because identity validation and the login loop below depend on the
    	// action it sets.
    	setAction(request);
        Map<String, String> identityAttributes = validateIdentityAttributes(request, action, shouldFilterNonACSProperties);
        
        LOG.log(Level.INFO,"**********************");
        LOG.log(Level.INFO,"Identity Attributes : "+identityAttributes);
        LOG.log(Level.INFO,"**********************");
        
        Map<String, String> loginAttributes = null;
        Set<Map<String, String>> optionalLogins = new HashSet<Map<String, String>>();
        // Logins are only validated here when the request does not carry the
        // updateACSAfterThirdParty attribute.
        if(request.getAttribute("updateACSAfterThirdParty") == null) {
	        // Example on create: if a required username config and an optional IP config both
	        // match, loginAttributes comes from the first, and the second yields one or more
	        // optional logins when its fields are present.
	        for (RegistrationConfig lc : loginConfigs) {
	            if(!action.equals(lc.getAction()) &&
	               !RegistrationConfig.ActionType.all.equals(lc.getAction())) {
	            	continue;
	            }
	            // For updates, loginAttributes is replaced by each matching config, so the last
	            // one validated wins. A non-required config that lacks required fields is skipped.
	            Map<String, String> attrs = validateLoginAttributes(request, lc, action, false);
	            if (isUpdateAction()) {
	                if (attrs == null) {
	                    continue;
	                }
	                loginAttributes = attrs;
	                
	                // If the entered IP address differs from the old one, it is added as an additional login
	                // so that it is validated as well and cannot duplicate an existing one.
	                if(isInstitutionalAuthenticationUpdate(request)) {
	                	if((!loginAttributes.containsKey("oldipAddress") && loginAttributes.containsKey("ipAddress"))
	                			||
	                		((loginAttributes.containsKey("oldipAddress") && attrs.get("ipAddress")!=null && !attrs.get("ipAddress").equals(attrs.get("oldipAddress"))))){
	    	                	Map<String, String> newIPMap = new HashMap<String, String>();
	    	                	newIPMap.put("ipAddress", attrs.get("ipAddress"));
	    	                	addOptionalLogin(newIPMap, optionalLogins);
	    	            }
	                	// newIpAddress is stored under the ipAddress key so that addOptionalLogin
	                	// splits and parses it like any other IP range.
	                	if(loginAttributes.containsKey("newIpAddress")) {
	                		Map<String, String> newIPMap = new HashMap<String, String>();
		                	newIPMap.put("ipAddress", attrs.get("newIpAddress"));
		                	addOptionalLogin(newIPMap, optionalLogins);
	                	}
	                	
	                	// The lower-case "ipaddress" value is also made available under "ipAddress"
	                	if(loginAttributes.containsKey("ipaddress")) {
	                		loginAttributes.put("ipAddress",loginAttributes.get("ipaddress"));
	                	}
	                	
	                }
	            } else {
	                // A required config with missing fields has already thrown, so attrs is
	                // non-null here; when several required configs match, the last in iteration
	                // order wins.
	                if (lc.isRequired()) {
	                    loginAttributes = attrs;
	                } else {
	                    if (attrs != null) {
	                        addOptionalLogin(attrs, optionalLogins);
	                    }
	                }
	            }
	        }
        } else {
        	// For a third-party update, only externalId and oldExternalId from the last matching
        	// config that has its required fields are kept, and a create gets an empty map. If no
        	// config matches the action, loginAttributes stays null.
        	if(request.getParameter("thirdpartyid")!=null && request.getAttribute("updateACSInstAuthExternalId") != null) {
        		 for (RegistrationConfig lc : loginConfigs) {
        	            if(!action.equals(lc.getAction()) &&
        	               !RegistrationConfig.ActionType.all.equals(lc.getAction())) {
        	            	continue;
        	            }
        	            // On create each matching config is still validated, so a required one
        	            // with missing fields throws even though its values are then discarded.
        	            Map<String, String> attrs = validateLoginAttributes(request, lc, action, false);
        	            if (isUpdateAction()) {
        	                if (attrs == null) {
        	                    continue;
        	                }
        	                loginAttributes =  new HashMap<String, String>();
        	                loginAttributes.put("externalId",attrs.get("externalId"));
        	                loginAttributes.put("oldExternalId",attrs.get("oldExternalId"));
        	            } else {
        	            	loginAttributes =  new HashMap<String, String>();
        	            }
        	        }	
        	}else {
        		// Without both the thirdpartyid parameter and the updateACSInstAuthExternalId
        		// attribute, no login config is validated and the delegate gets an empty login
        		// map.
        		loginAttributes =  new HashMap<String, String>();
        	}
        }
        LOG.log(Level.INFO,"Login Attributes : "+(loginAttributes == null ? null : loginAttributes.keySet()));
        LOG.log(Level.INFO,"Optional Attributes : "+optionalLogins);
        // On an authentication update, identity fields that populateAttributesFromRequest stored
        // as null, or that are empty, are dropped before the map reaches the delegate.
        if(isInstitutionalAuthenticationUpdate(request))
            removeNullAttributes(identityAttributes);
        
        LOG.log(Level.DEBUG, "request contains all required login attributes");

        // The no-argument getSession creates a session if none exists; the service locator and the
        // authenticated subject are both taken from it.
        HttpSession sess  = request.getSession();
        ServletContext sctx = sess.getServletContext();
        ServiceLocator loc = HandlerUtils.getServiceLocator(sctx);
        AuthenticatedSubject subject = AuthenticatedSubject.getAuthenticatedSubject(sess);

        RegistrationDelegate delegate = new RegistrationDelegate(loc);
        delegate.setIdentityType(type);
        delegate.setUserContext(userContext);
        delegate.setIdentityAttributes(identityAttributes);
        delegate.setLoginAttributes(loginAttributes);
        delegate.setAdditionalLoginAttributes(optionalLogins);
        delegate.setAuthenticatedSubject(subject);

        Skin skin = SkinUtils.getSkin(request, sctx);
        delegate.setMailHost(skin.getProperty(SMTP_HOST));
        delegate.setMailSender(skin.getProperty(EMAIL_SENDER));
        // The generic subject is used when it is set and non-empty; otherwise the key
        // registration-X-Subject is looked up, X being the identity type.
        if(skin.getProperty(EMAIL_SUBJECT)!=null && !skin.getProperty(EMAIL_SUBJECT).isEmpty())
        	delegate.setMailSubject(skin.getProperty(EMAIL_SUBJECT));
        else
        	delegate.setMailSubject(skin.getProperty(MessageFormat.format(EMAIL_SUBJECT_BY_TYPE, type.toString())));
        delegate.setMailTemplatePath(skin.getProperty(TEMPLATE_PATH));
        // The template name comes from skin.getResource, given the formatted name
        // registration-X-email and the velocity constant.
        delegate.setMailTemplateName(skin.getResource(
                 null, MessageFormat.format(TEMPLATE_TEMPLATE, type), VELOCITY, null, false));

        return delegate;
    }

    /**
     * Carries only the service locator, identity type, user context and subject. It validates no
     * attributes, reads no mail settings and leaves the action field unchanged.
     */
    public RegistrationDelegate createDelegateToFetchDetails(
            HttpServletRequest request)
            throws RegistrationException {

        HttpSession sess  = request.getSession();
        ServletContext sctx = sess.getServletContext();
        ServiceLocator loc = HandlerUtils.getServiceLocator(sctx);
        AuthenticatedSubject subject = AuthenticatedSubject.getAuthenticatedSubject(sess);

        RegistrationDelegate delegate = new RegistrationDelegate(loc);
        delegate.setIdentityType(type);
        delegate.setUserContext(userContext);
        delegate.setAuthenticatedSubject(subject);

        return delegate;
    }

    /**
     * Uses the password-reminder sender and subject keys instead of the registration ones, and
     * sets no authenticated subject.
     */
    public PasswordReminderDelegate createPasswordReminderDelegate(
            HttpServletRequest request)
            throws RegistrationException {

        HttpSession sess  = request.getSession();
        ServletContext sctx = sess.getServletContext();
        ServiceLocator loc = HandlerUtils.getServiceLocator(sctx);

        PasswordReminderDelegate delegate = new PasswordReminderDelegate(loc);
        delegate.setIdentityType(type);
        delegate.setUserContext(userContext);

        Skin skin = SkinUtils.getSkin(request, sctx);
        delegate.setMailHost(skin.getProperty(SMTP_HOST));
        delegate.setMailSender(skin.getProperty(PASSWORD_REMINDER_SENDER));
        delegate.setMailSubject(skin.getProperty(PASSWORD_REMINDER_SUBJECT));
        delegate.setMailTemplatePath(skin.getProperty(TEMPLATE_PATH));
        delegate.setMailTemplateName(skin.getResource(
                 null, MessageFormat.format(PASSWORD_REMINDER_TEMPLATE, type), VELOCITY, null, false));

        return delegate;
    }

    /**
     * Sets the mail host and template path but no sender, subject or template name, and validates
     * nothing from the request.
     */
    public RegistrationDelegate createDelegateToDeleteLogin(HttpServletRequest request)
            throws RegistrationException {

        HttpSession sess  = request.getSession();
        ServletContext sctx = sess.getServletContext();
        ServiceLocator loc = HandlerUtils.getServiceLocator(sctx);
        AuthenticatedSubject subject = AuthenticatedSubject.getAuthenticatedSubject(sess);
        Skin skin = SkinUtils.getSkin(request, sctx);

        RegistrationDelegate delegate = new RegistrationDelegate(loc);
        delegate.setIdentityType(type);
        delegate.setUserContext(userContext);
        delegate.setAuthenticatedSubject(subject);
        delegate.setMailHost(skin.getProperty(SMTP_HOST));
        delegate.setMailTemplatePath(skin.getProperty(TEMPLATE_PATH));

        return delegate;
    }
    
    /**
     * Unlike login validation, null values are not removed first, so on update a field absent from
     * the request is stored as null and still counts as present. Example: an update with no email
     * parameter and no default gives email=null, which passes even if email is required.
     */
    private Map<String, String> validateIdentityAttributes(
    		HttpServletRequest request,
    		RegistrationConfig.ActionType action,
    		boolean shouldFilterNonACSProperties)
            throws RegistrationException {

        Map<String, String> attrs = new HashMap<String, String>();
        populateAttributesFromRequest(attrs, request, identityConfig, action, shouldFilterNonACSProperties);

        Set<String> missing = checkAttributes(attrs.keySet(), identityConfig);
        if (!missing.isEmpty()) {
            String msg = MessageFormat.format("request is missing required identity attributes {0}", missing);
            LOG.log(Level.WARN, msg);
            throw new RegistrationException(msg);
        }

        LOG.log(Level.DEBUG, "request contains all required identity attributes");

        return attrs;
    }

    private Map<String, String> validateLoginAttributes(
            HttpServletRequest request, RegistrationConfig config,
            RegistrationConfig.ActionType action,
            boolean shouldFilterNonACSProperties)
            throws RegistrationException {

        Map<String, String> attrs = new HashMap<String, String>();
        populateAttributesFromRequest(attrs, request, config, action, shouldFilterNonACSProperties);
        // Because empty values are removed first, a required field that is sent blank and has no
        // default is reported as missing.
        removeNullAttributes(attrs);

        Set<String> missing = checkAttributes(attrs.keySet(), config);
        if (!missing.isEmpty()) {
            attrs = null;
            String msg = MessageFormat.format("request is missing required login attributes {0}", missing);
            LOG.log(Level.WARN, msg);

            // Only required login configurations fail on missing attributes
           if(config.isRequired() )
               throw new RegistrationException(msg);
        }

        return attrs;
    }

    private void addOptionalLogin(Map<String, String> attrs, Set<Map<String, String>> optionalLogins) {

        Set<Map<String, String>> logins = null;

        String ipRange = attrs.get("ipAddress");
        if ((ipRange != null) && (ipRange.indexOf(';') != -1)) {
            String ranges[] = ipRange.split(";");
            logins = new HashSet<Map<String, String>>();
            for (String s : ranges) {
                Map<String, String> login = new HashMap<String, String>();
                login.putAll(attrs);
                login.put("ipAddress", s.trim());
                logins.add(login);
            }
        } else {
            logins = Collections.singleton(attrs);
        }

        for (Map<String, String> login : logins) {
            String ip = login.get("ipAddress");
            if (ip != null) {
                // this will throw an exception here if IP range is invalid
                IPUtils.parseIPRange(ip);
            }
            optionalLogins.add(login);
        }
    }

    /**
     * Maps each config field from its input parameter to its property name; a missing or empty
     * parameter falls back to the field's default. A value that is still null is skipped on
     * create, and on update only when the map already holds a non-null value; otherwise null is
     * stored, so the key exists.
     */
    private void populateAttributesFromRequest(
            Map<String, String> attributes, HttpServletRequest request,
            RegistrationConfig config, RegistrationConfig.ActionType action,
            boolean shouldFilterNonACSProperties) {

        for (RegistrationField rf : config.getSupportedFields()) {
            String name = rf.getPropertyName();
            String value = request.getParameter(rf.getInputName());
            // When filtering, only ACS properties are copied
            if(shouldFilterNonACSProperties && !rf.isACSProperty())
            	continue;	
            
            if ((value == null) || value.isEmpty()) {
                value = rf.getDefaultValue();
            }
            if ((value == null)
                    && ((attributes.get(name) != null)
                    || !action.equals(RegistrationConfig.ActionType.update))) {
                continue;
            }
            attributes.put(name, value);
        }
    }

    /**
     * Identity fields, and login configs whose action is update or all, map property names back to
     * input names. Fields flagged shouldCopyWithoutConversion keep their property name and any
     * value type. Other values are cast to String, so a non-String value throws
     * ClassCastException. A later field with the same key overwrites an earlier one.
     */
    public Map prepareAttributesForRequest(Map<String, ?> attributes) {
        Map inputMap = new HashMap();
        for (RegistrationField rf : identityConfig.getSupportedFields()) {
        	if(rf.shouldCopyWithoutConversion() && (attributes.get(rf.getPropertyName()) != null)) {
        		LOG.log(Level.INFO,"Identity : Copying Without Conversion ["+ (rf.getPropertyName())+"]  with value ["+ attributes.get(rf.getPropertyName()) +"]");		
        		inputMap.put(rf.getPropertyName(), attributes.get(rf.getPropertyName()));
        	}else {
	            String name = rf.getInputName();
	            String value = (String) attributes.get(rf.getPropertyName());
	            if (value != null) {
	            	LOG.log(Level.INFO,"Identity : Converting attribute ["+ (rf.getPropertyName())+"] to ["+ (name)+"] with value ["+ (value) +"]");
	                inputMap.put(name, value);
	            }
        	}
        }
        for (RegistrationConfig lc : loginConfigs) {
            // Configs are chosen by their own update flag, not by the action field, so the result
            // does not depend on the last createDelegate call.
            if (!lc.isUpdate() &&
                    !RegistrationConfig.ActionType.all.equals(lc.getAction())) {
                continue;
            }
            for (RegistrationField rf : lc.getSupportedFields()) {
        		if(rf.shouldCopyWithoutConversion() && (attributes.get(rf.getPropertyName()) != null)) {
        			LOG.log(Level.INFO,"Login : Copying Without Conversion ["+ (rf.getPropertyName())+"]"); 
	        		inputMap.put(rf.getPropertyName(), attributes.get(rf.getPropertyName()));
	        	}else {
	                String name = rf.getInputName();
	                String value = (String) attributes.get(rf.getPropertyName());
	                if (value != null) {
	                	LOG.log(Level.INFO,"Login : Converting attribute ["+ (rf.getPropertyName())+"] to ["+ (name)+"]");
	                    inputMap.put(name, value);
	                }
		        }
            }
        }

        return (inputMap);
    }

    /**
     * Returns the required property names absent from available, so an empty set means the config
     * is satisfied; only key presence is checked, not the value.
     */
    private Set<String> checkAttributes(Set<String> available, RegistrationConfig config) {
        Set<String> missing = new HashSet<String>();
        for (RegistrationField rf : config.getRequiredFields()) {
            String name = rf.getPropertyName();
            if (!available.contains(name)) {
                missing.add(name);
            }
        }
        return (missing);
    }

    /**
     * Keys are collected first and removed afterwards, because removing from a HashMap while
     * iterating its keySet would throw ConcurrentModificationException.
     */
    private void removeNullAttributes(Map<String, String> attrs) {
        List<String> keys = new ArrayList<String>();
        for (String key : attrs.keySet()) {
            if ((attrs.get(key) == null) ||
                    attrs.get(key).isEmpty()) {
                keys.add(key);
            }
        }
        for (String key : keys) {
            attrs.remove(key);
        }
    }

    /**
     * @return the identityConfig
     */
    public RegistrationConfig getIdentityConfig() {
        return identityConfig;
    }

    /**
     * @param identityConfig the identityConfig to set
     */
    public void setIdentityConfig(RegistrationConfig identityConfig) {
        this.identityConfig = identityConfig;
    }

    /**
     * @return the loginConfigs
     */
    public Set<RegistrationConfig> getLoginConfigs() {
        return loginConfigs;
    }

    /**
     * @param loginConfigs the loginConfigs to set
     */
    public void setLoginConfigs(Set<RegistrationConfig> loginConfigs) {
        this.loginConfigs = loginConfigs;
    }

    /**
     * Any updateflag parameter, even an empty one, selects update; its absence selects create.
     */
    private void setAction(HttpServletRequest request) {
        if(request.getParameter("updateflag") != null) {
            action = RegistrationConfig.ActionType.update;
        }else {
            action = RegistrationConfig.ActionType.create;
        }
    }
    
    private boolean isUpdateAction() {
        return action.equals(RegistrationConfig.ActionType.update);
    }

    private boolean isPersonalRegistration() {
        return IdentityType.PERSONAL.equals(type);
    }

    private boolean isInstitutionalRegistration() {
        return IdentityType.INSTITUTION.equals(type);
    }

    /**
     * Any authupdate parameter, whatever its value, turns on the IP handling in createDelegate and
     * the removal of empty identity attributes.
     */
    private boolean isInstitutionalAuthenticationUpdate(HttpServletRequest request) {
        return request.getParameter("authupdate") != null;
    }

    private boolean isInstitutionalAdministratorUpdate(HttpServletRequest request) {
        return request.getParameter("adminupdate") != null;
    }
}
