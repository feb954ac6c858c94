/*
 * Lets a signed-in user read or change selected properties of one identity held by the ACS
 * identity service. Callers inject the service, the authenticated subject, the target identity id
 * and a map from form field names to ACS property names, then call view or update. Both first run
 * checkAllowed against the subject's sign-ins and turn its outcome or a service failure into a
 * result string. view fills the profile map from the identity's properties through the mapping;
 * update copies whatever the profile map holds at that moment back into those properties and saves
 * the identity.
 */
package com.bridatro.accesscontrol.web.action;

import com.ingenta.acs.core.values.ACSIdentity;
import com.ingenta.acs.exception.AcsException;
import com.bridatro.acs.api.AcsIdentityService;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Identity;
import com.bridatro.user.IdentityType;
import com.bridatro.user.Role;
import com.bridatro.user.SignIn;

import java.rmi.RemoteException;
import java.security.AccessControlException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ProfileAction {
    
    private static final Logger LOG = 
            Logger.getLogger(ProfileAction.class);
    
    private static final String SUCCESS = "success";
    private static final String UNAUTHORIZED = "unauthorized";
    private static final String ERROR = "error";
    
    /**
     * Keys are form attribute names and values are ACS property names; loadProfile and
     * updateProfile both walk its keys, so only mapped properties are ever read or written.
     */
    private Map<String,String> propertyMapping = 
            new HashMap<String,String>();
    private AcsIdentityService acs = null;
    private String identityId = null;
    private AuthenticatedSubject subject = null;
    /**
     * Shared by the two flows: loadProfile clears and refills it, and updateProfile reads from it.
     */
    private Map<String,String> profile = 
            new HashMap<String,String>();

    public ProfileAction() {}
    
    public void setPropertyMapping(Map<String,String> properties) {
        if (LOG.isDebugEnabled())
            LOG.log(Level.DEBUG, 
                MessageFormat.format("setPropertyMapping({0})", properties));
        // Entries are copied into the existing map, so later changes to the caller's map are not
        // seen here.
        propertyMapping.clear();
        propertyMapping.putAll(properties);
    }
    
    public void setAcs(AcsIdentityService service) {
        LOG.log(Level.DEBUG, 
                MessageFormat.format("setAcs({0})", service));
        acs = service;
    }
    
    public void setSubject(AuthenticatedSubject subject) {
        LOG.log(Level.DEBUG,
                MessageFormat.format("setSubject({0})", subject));
        this.subject = subject;
    }
    
    public void setIdentityId(String identityId) {
        LOG.log(Level.DEBUG, 
                MessageFormat.format("setIdentityId({0})", identityId));
        this.identityId = identityId;
    }
    
    public String getIdentityId() {
        return identityId;
    }
    
    public void setProfile(Map<String,String> profile) {
        if (LOG.isDebugEnabled())
            LOG.log(Level.DEBUG,
                    MessageFormat.format("setProfile({0})", profile));
        // Unlike setPropertyMapping, this keeps the caller's map instance, so loadProfile will
        // clear and fill that same map.
        this.profile = profile;
    }
    
    public Map<String,String> getProfile() {
        return profile;
    }
    
    /**
     * Yields "success" after loading, "unauthorized" when checkAllowed rejects the request and
     * "error" when the service call fails; any other runtime exception propagates to the caller.
     */
    public String view() {
        LOG.log(Level.DEBUG, "view()");
        try {
            checkAllowed();
            LOG.log(Level.DEBUG, "request is allowed");

            loadProfile();

            return SUCCESS;
        } catch (AccessControlException e) {
            return UNAUTHORIZED;
        } catch (RemoteException e) {
            LOG.log(Level.ERROR,
                    "unable to obtain properties from ACS", e);
            return ERROR;
        }
    }
    
    /**
     * Same result strings as view, and AcsException thrown while saving also maps to "error";
     * nothing is written when checkAllowed rejects, because it throws before updateProfile runs.
     */
    public String update() {
        LOG.log(Level.DEBUG, "update()");
        
        try {
            checkAllowed();
            LOG.log(Level.DEBUG, "request is allowed");
            
            updateProfile();
            
            return SUCCESS;
        } catch (AccessControlException e) {
            return UNAUTHORIZED;
        } catch (RemoteException e) {
            LOG.log(Level.ERROR, "unable to update properties in ACS", e);
            return ERROR;
        } catch (AcsException e) {
            LOG.log(Level.ERROR, "unable to update properties in ACS", e);
            return ERROR;
        }
    }
    
    /**
     * Grants access only through a sign-in whose principal is an Identity with the requested id.
     * For example, sign-ins [institution X without Administrator, person X] for identityId X are
     * refused by the first and accepted by the second. A refusal is thrown as
     * AccessControlException, which view and update turn into "unauthorized".
     */
    private void checkAllowed() {
        Identity ident;
        IdentityType t;
        boolean allowed = false;
        
        // iterate over the AuthenticatedSubject to determine whether or not
        // the authenticated user is allowed to update the identity; the
        // user must be a person matching the identity to update the 
        // corresponding profile; the user must have the Administrator role
        // to update the profile of an institution identity

        for (SignIn s : subject.getSignIns()) {
            Principal p = s.getUserPrincipal();
            if (p instanceof Identity) {
                ident = (Identity) p;
                
                if (ident.getId().equals(identityId)) {
                    t = ident.getType();
                    
                    // Identity types other than person and institution leave allowed unchanged, so
                    // they never grant access.
                    if (IdentityType.PERSON.equals(t))
                        allowed = true;
                    else if (IdentityType.INSTITUTION.equals(t))
                        allowed = ident.getRoles().contains(Role.Administrator);
                }
            }
            
            // Stops at the first sign-in that grants access, so a later non-matching sign-in
            // cannot reset allowed to false.
            if (allowed) break;
        }
            
        if (!allowed) {
            LOG.log(Level.ERROR, 
                    MessageFormat.format("{0} is not allowed to view or update profile for identity {1}", subject, identityId));
            throw new AccessControlException("You are not allowed to view or update this profile");
        }
    }
    
    private void loadProfile() throws RemoteException {
        LOG.log(Level.DEBUG, "loadProfile()");
        
        // Cleared first so keys from an earlier load do not linger; if getIdentity then throws,
        // the profile stays empty.
        profile.clear();
        
        ACSIdentity ident = acs.getIdentity(identityId);
        
        Map<String,Object> identityProps = ident.getPropertyMap();
        if (LOG.isDebugEnabled())
            LOG.log(Level.DEBUG,
                    MessageFormat.format("properties = {0}", identityProps));

        String formAttr, acsName;
        Object value;
        
        // A mapped property missing from the identity becomes a null entry, and a non-String value
        // fails the cast with ClassCastException. Example: mapping {email -> mail} with properties
        // {mail=x} gives profile {email=x}.
        for (String key : propertyMapping.keySet()) {
            formAttr = key;
            acsName = propertyMapping.get(key);
            
            value = identityProps.get(acsName);
            
            profile.put(formAttr, (String) value);
        }
        
        if (LOG.isDebugEnabled())
            LOG.log(Level.DEBUG,
                    MessageFormat.format("profile = {0}", profile));
    }
    
    /**
     * Starts from the identity's current property map, so properties outside the mapping are sent
     * back as they were fetched. Only mapped entries are overwritten before the identity is saved.
     */
    private void updateProfile() 
        throws RemoteException, AcsException {
        LOG.log(Level.DEBUG, "updateProfile()");
        
        ACSIdentity ident = acs.getIdentity(identityId);
        
        Map<String,Object> identityProps = ident.getPropertyMap();
        if (LOG.isDebugEnabled())
            LOG.log(Level.DEBUG,
                    MessageFormat.format("old properties = {0}", identityProps));
        
        String formAttr, acsName, value;

        for (String k : propertyMapping.keySet()) {
            formAttr = k;
            acsName = propertyMapping.get(formAttr);
            
            value = profile.get(formAttr);
            // An absent or empty form value puts null under the ACS name instead of keeping the
            // old value, so clearing a form field clears that property.
            if ((value == null) || value.isEmpty()) {
                identityProps.put(acsName, null);
            }
            else identityProps.put(acsName, value);
        }
        
        if (LOG.isDebugEnabled())
            LOG.log(Level.DEBUG,
                    MessageFormat.format("new properties = {0}", identityProps));
        
        ident.setPropertyMap(identityProps);
        
        acs.updateIdentity(ident);
    }
}
