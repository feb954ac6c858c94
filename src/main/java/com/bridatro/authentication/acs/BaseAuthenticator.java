package com.bridatro.authentication.acs;

import com.bridatro.acs.api.value.AuthenticatedIdentity;
import com.bridatro.acs.api.value.Identity;
import com.bridatro.acs.api.value.query.AxisIdentityQuery;
import com.bridatro.acs.api.value.query.CredentialQuery;
import com.bridatro.acs.api.value.query.QueryAxis;

import java.rmi.RemoteException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Keeps attributes, context and the primary principals found by the last login of this instance.
 */
abstract class BaseAuthenticator extends AbstractACSAuthenticator
{
    /**
     * Shared immutable empty set, so subclasses can start with "no methods" without allocating.
     */
    protected static final Set<AuthenticationMethod> AUTH_NONE  = Collections.emptySet ();

    private static final Logger  LOG  = Logger.getLogger (BaseAuthenticator.class);

    protected Map <String, String>      attributeMap            = null;
    protected String                    context;
    private Set<Principal>              primary                 = new HashSet<Principal> ();

    public Map <String, String> getAttributes ()
    {
        return attributeMap;
    }

    public void setAttributes (Map <String, String> attributeMap)
    {
        this.attributeMap = attributeMap;
    }

    public String getContext ()
    {
        return context;
    }

    public void setContext (String context)
    {
        this.context = context;
    }

    /**
     * Validates that <code>attrs</code> contains all required attribute names specified
     * by <code>required</code>.
     * @param attrs    the map to validate
     * @param required  the keys which must be present
     * @return  {@code true} if all keys specified by {@code required} exist in {@code attrs};
     *          {@code false} else.
     */
    protected boolean validateAttributes (Map <String, String> attrs, String [] required)
    {
        // Only keys are checked: a key mapped to null counts as present. An empty required array
        // is always valid.
        boolean valid = true;
        for (String s : required)
        {
            if (!attrs.containsKey (s))
            {
                valid = false;
                break;
            }
        }
        return valid;
    }

    /**
     * try to retrieve user identity and build a set of associated {@code Principal}s containing:
     * <ul>
     * <li>{@code Principal}s associated with the user identity itself
     * <li>{@code Principal}s for any ancestor (application) roles: a {@code Principal} for an 
     *     ancestor will only be added if the ancestor carries no "autoRegistration" property.
     * </ul>
     * @return an (optionally empty) set of {@code Principal} instances associated with the
     *         identity contained in the logged-in {@code Subject}.
     * @throws LoginException  if the IdentityService cannot be queried.
     */
    protected Set<Principal> buildPrincipals () throws LoginException
    {
        LOG.log (Level.DEBUG, "buildPrincipals()");
        // Cleared first, so principals from an earlier login on this instance do not leak into
        // getPrimaryPrincipals.
        primary.clear ();
        return queryIdentityService ();
    }

    /**
     * Unlike the no-argument form, this adds to primary without clearing it. Ancestors are looked
     * up only when the identity yields a principal.
     */
    protected Set<Principal> buildPrincipals (Identity identity) throws RemoteException
    {
        LOG.log (Level.DEBUG, MessageFormat.format ("buildPrincipals({0})", identity.getId ()));
        Set<Principal> principals = new HashSet<Principal>();
        Principal p = PrincipalFactory.buildApplicationIdentity (identity);
        if (p != null)
        {
            principals.add (p);
            primary.add (p);
            // get all ancestors
            principals.addAll (getInheritedIdentityPrincipals (Collections.singleton (identity)));
        }
        return principals;
    }

    /**
     * invoke the {@code IdentityService} bound to this authenticator with the query
     * supplied by {@code getQuery()}. 
     * @return (never null)
     * @throws LoginException  if {@code RemoteException} occurs while querying the IdentityService.
     */
    protected Set<Principal> queryIdentityService () throws LoginException
    {
        LOG.log (Level.DEBUG, "queryIdentityService()");
        // Subclasses supply the query by overriding getQuery; their login sets up its values before
        // this runs.
        CredentialQuery q = getQuery ();
        Set<Identity> identities = null;
        try
        {
            identities = getIdentityService ().query (q);
        }
        catch (RemoteException e)
        {
            LOG.log (Level.ERROR, "Unable to query IdentityService", e);
            // LoginException has no cause constructor, so the cause is attached with initCause.
            LoginException le = new LoginException ("Unable to query IdentityService");
            le.initCause (e);
            throw le;
        }
        LOG.log (Level.DEBUG, "identity service returned: " + identities);

        Set<Principal> principals = new HashSet <Principal> ();
        for (Identity i : identities)
        {
            // Every identity returned for a credential query is cast to AuthenticatedIdentity; any
            // other type fails with ClassCastException.
            Principal p = PrincipalFactory.buildApplicationIdentity ((AuthenticatedIdentity) i);
            if (p != null)
            {
                principals.add (p);
                primary.add (p);
            }
        }
        try
        {
            // Only the directly matched identities become primary. Ancestor principals go into the
            // returned set only.
            principals.addAll (getInheritedIdentityPrincipals (identities));
        }
        catch (RemoteException e)
        {
            LOG.log (Level.ERROR, "Unable to query IdentityService", e);
            LoginException le = new LoginException ("Unable to query IdentityService");
            le.initCause (e);
            throw le;
        }
        return principals;
    }

    /**
     * determine the principals for all ancestors of the specified <code>identities</code>
     * which carry no "autoRegistration" property.
     * @throws RemoteException
     */
    private Set<Principal> getInheritedIdentityPrincipals (Set<Identity> identities) throws RemoteException
    {
        if (LOG.isDebugEnabled ())
        {
            LOG.log (Level.DEBUG, MessageFormat.format ("getInheritedIdentityPrincipals({0})", identities));
        }
        Set<Principal> principals = new HashSet <Principal> ();
        for (Identity i : identities)
        {
            // One ancestor query per identity, so service calls grow with the number of matched
            // identities.
            AxisIdentityQuery q = new AxisIdentityQuery ();
            q.setAxis (QueryAxis.ancestor);
            q.setOriginIdentities (Collections.singleton (i));
            Set<Identity> ancestors = getIdentityService ().query (q);

            for (Identity ancestor : ancestors)
            {
                String v = ancestor.getProperty ("autoRegistration");
                // Any non-null value excludes the ancestor, regardless of its content.
                if (v != null)
                {
                    LOG.log (Level.DEBUG, MessageFormat.format ("disallow login for non-activated user {0}", ancestor));
                    continue; // no account created yet
                }
                Principal p = PrincipalFactory.buildApplicationIdentity (i, ancestor);
                if (p != null)
                {
                    principals.add (p);
                }
            }
        }
        return principals;
    }

    public Set<Principal> getPrimaryPrincipals ()
    {
        // Read-only view, not a copy: it shows whatever the next login puts into primary.
        return Collections.unmodifiableSet (primary);
    }
}
