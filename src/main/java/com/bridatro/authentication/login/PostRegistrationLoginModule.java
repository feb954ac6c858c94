/*
 * Builds the principal set for a new sign-in after registration from what a SignInCallback
 * supplies, checked against the current subject. login calls the handler directly and then runs
 * the steps in order. Replacements are added first and map old login ids to new ones. Unchanged
 * principals are copied next, re-created with a new login id where one was mapped. Additions then
 * go in unchecked, and finally a user principal is chosen. The result is also merged into a set in
 * shared state, and clean starts the set afresh.
 */
package com.bridatro.authentication.login;

import com.bridatro.authentication.acs.PrincipalFactory;
import com.bridatro.authentication.login.callback.SignInCallback;
import com.bridatro.user.Identity;

import java.io.IOException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Login after registration.
 * <p>Builds the new sign-in's principals from the replacements, unchanged principals and additions
 * supplied through a SignInCallback.
 */
public class PostRegistrationLoginModule extends AbstractLoginModule
{
	private final static Logger LOG = Logger.getLogger(PostRegistrationLoginModule.class);

    /**
     * The new sign-in's principals: built in login, exposed read-only by getPrincipals and
     * replaced by clean.
     */
    private Set<Principal> principals = new HashSet<Principal>();
    
	private boolean authenticated = false;
    
    @Override
    public boolean login() throws LoginException
    {
    	LOG.log(Level.INFO, "login");

        SignInCallback cb = new SignInCallback();
        
        try 
        {
            // Both failure types become a LoginException after logging the cause, so an
            // unsupported callback fails the login instead of returning false.
            callbackHandler.handle(new Callback[]{cb});
        } 
        catch (final UnsupportedCallbackException e) 
        {
        	LOG.log(Level.ERROR,"SignInCallback not supported", e);
            throw new LoginException("SignInCallback not supported");
        } 
        catch (final IOException e) 
        {
           	LOG.log(Level.ERROR, "exception handling callback", e);
           	throw new LoginException("exception handling callback");
        }
        
		// replacePrincipals must run first, because copyPrincipals uses its login-id map to
		// repoint copied identities.
		Map<String,String> loginIds = replacePrincipals(cb.getPrincipalReplacements());
		copyPrincipals(cb.getUnchangedPrincipals(), loginIds);
		// Additions are not checked against the subject's existing principals.
		addPrincipals(cb.getAdditions());
		// Runs after all three steps, so the user principal may come from any of them.
		promoteUserPrincipal();

		
		// keep all principals we've registered in the shared state
		@SuppressWarnings("unchecked")
		Set<Principal> allPrincipals = (Set<Principal>)sharedState.get(LoginModuleConstants.SHARED_PRINCIPALS);
		// The first module to reach here creates the shared set and later ones add to it;
		// duplicates merge by Set equality.
		if (allPrincipals == null)
		{
			allPrincipals = new HashSet<Principal>();
			sharedState.put(LoginModuleConstants.SHARED_PRINCIPALS, allPrincipals);
		}
		allPrincipals.addAll(principals);

        // Set whenever no exception occurred, even if every principal was rejected and the set is
        // empty.
        authenticated = true;
        return authenticated;
    }
    
	private void copyPrincipals(Set<Principal> toCopy, Map<String,String> loginIds)
	{
		// Only principals already in the current subject may be carried over.
		Set<Principal> existing = subject.getPrincipals();
		for (Principal p : toCopy)
    	{
    		if (existing.contains(p))
    		{
    			LOG.log(Level.INFO, MessageFormat.format("Principal {0} is to be copied to new sign-in", p.getName()));
                if (p instanceof Identity)
                {
                	Identity i = (Identity) p;
                	// For example, if a replacement changed login id "A" to "B", an identity with
                	// "A" is copied with "B"; without a mapping it is kept as it is.
                	String newLoginId = loginIds.get(i.getLoginId());
                	if (newLoginId != null)
                		p = PrincipalFactory.copyPrincipal(i, newLoginId);
                }
                principals.add(p);
    		}
    		else
    		{
    			// The principal is skipped and login continues.
    			LOG.log(Level.WARN, MessageFormat.format("Trying to add a Principal {0} that is not already present in the Subject", p.getName()));
    		}
    	}		
	}
	
	private Map<String,String> replacePrincipals(Map<Principal, Principal> replacements)
	{
		Map<String,String> loginIds = new HashMap<String,String>();
		Set<Principal> existing = subject.getPrincipals();
		for(Map.Entry<Principal, Principal> en : replacements.entrySet())
		{
			Principal old = en.getKey();
			Principal p = en.getValue();
    		LOG.log(Level.INFO, MessageFormat.format("Principal {0} is to be replaced with {1} in new sign-in", old.getName(), p.getName()));
    		// Only the old principal must be in the subject; the new one is taken as given.
    		if (existing.contains(old))
    		{
                principals.add(p);
                // A mapping is recorded only when both sides are identities; if two replacements
                // share an old login id, the later entry in map order wins.
                if (old instanceof Identity && p instanceof Identity)
                {
                	String oldLoginId = ((Identity)old).getLoginId();
                	String newLoginId = ((Identity)p).getLoginId();
                	loginIds.put(oldLoginId,newLoginId);
                }
    		}
    		else
    		{
    			LOG.log(Level.WARN, MessageFormat.format("Trying to register a Principal {0} that is not already present in the Subject", old.getName()));
    		}
		}
		return loginIds;
	}
    	
    private void addPrincipals(Set<Principal> additions)
	{
		principals.addAll(additions);
	}

	private void promoteUserPrincipal()
	{
		Principal user = PrincipalFactory.getUserPrincipal(principals);
        // With no user principal found, login still succeeds without one.
        if (user == null)
        	LOG.log(Level.INFO, "No UserPrincipal");
        else
        {
        	LOG.log(Level.INFO, MessageFormat.format("setting UserPrincipal: {0}", user.getName()));
        	setUserPrincipal(user);
        }		
	}
	
	@Override
	protected boolean isAuthenticated()
	{
		return authenticated;
	}

	@Override
	protected Set<Principal> getPrincipals()
	{
		return Collections.unmodifiableSet(principals);
	}

    @Override
    protected void clean()
    {
        // A new set instead of clear(), so views returned earlier by getPrincipals keep their old
        // contents.
        principals = new HashSet<Principal>();
        authenticated = false;
    }

}
