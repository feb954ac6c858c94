package com.bridatro.accesscontrol.jaas.acs.auth;

import com.bridatro.accesscontrol.api.value.AuthenticationMethod;
import com.bridatro.acs.api.IdentityService;
import com.bridatro.acs.api.value.Identity;
import com.bridatro.acs.api.value.query.IdentityQuery;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Base class for all ACS credential authenticators.
 * <p>
 * Do not directly extend this class: use one of the classes in
 * this package.
 * <p>
 * ACS Authenticators must be fully initialised prior to use.  They are
 * not thread-safe.
 */
public abstract class AcsAuthenticator
{
    /**
     * Template for log4j logger in extending classes
     */
    protected final Logger                      LOG         = Logger.getLogger(getClass());

    /**
     * The IdentityService through which authentication should be performed.
     */
    private IdentityService                     isrv        = null;

    /**
     * The context in which to perform the login.
     */
    private String                              context     = null;
    /**
     * Credentials that are presented for authentication.
     */
    private Map<String, String>                 credentials = new HashMap<>();

    /**
     * The resulting identities from a successful login.
     */
    private Set<Identity>                       identities  = null;

    /**
     * Set the IdentityService to be used.
     *
     * @param srv
     *            IdentityService which this authenticator should query.
     */
    public final void setIdentityService(IdentityService srv)
    {
        LOG.log(Level.DEBUG, MessageFormat.format("setIdentityService({0})", srv)); //$NON-NLS-1$
        isrv = srv;
    }

    /**
     * Get the IdentityService which this authenticator will query.
     *
     * @return IdentityService or null if one has not been set.
     */
    public final IdentityService getIdentityService()
    {
        return isrv;
    }

    /**
     * Set the context in which the login is to take place.
     *
     * @param context The login context value.
     */
    public final void setContext(String context)
    {
        this.context = context;
    }

    /**
     * Retrieve the set context value.
     *
     * @return The context in which this login should occur.
     */
    public final String getContext()
    {
        return context;
    }

    /**
     * Authenticate for the specified AccessControl context.
     *
     * @param credentials Map of credentials to be used for login.
     * @return true if login succeeds, false if the credentials were not
     *         sufficient for a login attempt.
     * @throws LoginException
     *             thrown on various login failures.
     */
    public boolean login(Map<String, String> credentials)
            throws LoginException
    {
        LOG.log(Level.DEBUG, MessageFormat.format("login({0})", credentials.keySet())); //$NON-NLS-1$

        // first make sure we have the right credentials
        boolean b = false;

        try
        {
            this.credentials.putAll(credentials);
            if (containsSufficientCredentials())
            {
                // Try to log in.
                IdentityQuery query = null;
                try
                {
                    query = getQuery();
                } catch (IllegalArgumentException e)
                {
                    LOG.log(Level.ERROR,
                            "Unable to query IdentityService", e); //$NON-NLS-1$
                    LoginException le = new LoginException(
                            "Unable to query IdentityService"); //$NON-NLS-1$
                    le.initCause(e);
                    throw le;
                }

                try
                {
                    identities = validate(isrv.query(query));
                } catch (RemoteException e)
                {
                    LOG.log(Level.ERROR,
                            "Unable to query IdentityService", e); //$NON-NLS-1$
                    LoginException le = new LoginException(
                            "Unable to query IdentityService"); //$NON-NLS-1$
                    le.initCause(e);
                    throw le;
                }
                if (identities.isEmpty())
                {
                    throw new LoginException("Login failed"); //$NON-NLS-1$
                } else
                {
                    b = true;
                }
            }
        } finally
        {
            this.credentials.clear();
        }

        return b;
    }

    /**
     * Retrieve an unmodifiable view of the credentials in this authenticator.
     *
     * This method is intended for use primarily by internal classes.
     *
     * @return Unmodifiable Map of credentials.
     */
    protected final Map<String, String> getCredentials()
    {
        return Collections.unmodifiableMap(credentials);
    }

    /**
     * Validate a set of identities resulting from a query resulting
     * from presentation of credentials to ACS.  This is a hook method for
     * subclasses which may wish to carry out some additional checks based
     * on how one or more identities relates to the credentials.
     *
     * While this method may prune the set and return a subset,
     * IdentityService.query() will not be called again.
     *
     * @param identities Set of identities which may be validated.
     * @return Valid subset of the set of identities.
     */
    protected Set<Identity> validate(Set<Identity> identities)
    {
        return identities;
    }

    /**
     * Get a list of the ACS identities associated with successful login.
     *
     * @return Immutable set of identities.
     */
    public final Set<Identity> getIdentities()
    {
        if (identities == null)
            return Collections.emptySet();

        return Collections.unmodifiableSet(identities);
    }

    /**
     * Test if the authentication was successful, this code cannot be executed
     * until the identities from a successful login have been retrieved.
     *
     * @return true if the authentication was successful.
     */
    protected final boolean isAuthenticated()
    {
        return identities != null && !identities.isEmpty();
    }

    /**
     * Note which authentication method was applied.
     *
     * @return Unmodifiable set of authentication types used.
     */
    abstract public Set<AuthenticationMethod> getAuthenticationMethods();

    /**
     * Convenience method which others must use to determine if sufficient
     * credentials exist for a valid login.
     *
     * @return True if the credentials are valid, false otherwise.
     */
    abstract protected boolean containsSufficientCredentials();

    /**
     * Construct a query based upon authentication credentials.  If the
     * resulting identities are empty after validation, login() will deem
     * the authentication to have failed.
     *
     * @return IdentityQuery to present to the IdentityService.
     */
    abstract protected IdentityQuery getQuery();
}
