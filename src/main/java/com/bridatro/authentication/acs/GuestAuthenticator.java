/*
 * Grants the shared guest principal when the configured guest id resolves to an identity in the
 * identity service. login returns the guest set when an identity is found and an empty set
 * otherwise. Context and attributes are ignored, and no authentication method is ever reported.
 * Both result sets are unmodifiable statics shared by every instance.
 */
package com.bridatro.authentication.acs;

import com.bridatro.acs.api.value.Identity;
import com.bridatro.authentication.login.user.GuestImpl;

import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

class GuestAuthenticator extends AbstractACSAuthenticator
{
    private static final Logger LOG = Logger.getLogger (GuestAuthenticator.class);

    private static final Set<Principal> EMPTY;
    private static final Set<Principal> GUEST;
    static
    {
        EMPTY = Collections.emptySet ();
        Set<Principal> s = new HashSet<Principal>();
        s.add (GuestImpl.getInstance ());
        GUEST = Collections.unmodifiableSet (s);
    }

    private String guestId = null;

    GuestAuthenticator (String id)
    {
        this.guestId = id;
    }

    public void setContext (String context)
    {
    }

    public void setAttributes (Map <String, String> attributes)
    {
    }

    public Set<Principal> login ()
    {
        LOG.log (Level.DEBUG, "login");
        Identity guestIdentity = null;
        try
        {
            // The identity service must be set before login. A RemoteException is logged and
            // treated like a missing identity, which gives EMPTY.
            guestIdentity = getIdentityService ().getIdentity (guestId);
        }
        catch (RemoteException e)
        {
            LOG.log (Level.ERROR, "exception in call to ACS", e);
        }
        return guestIdentity == null ? EMPTY : GUEST;
    }

    public Set<Principal> getPrimaryPrincipals ()
    {
        // Repeats the lookup, so each call makes another identity service request and may return a
        // different result than login did.
        return login ();
    }

    public Set<AuthenticationMethod> getAuthenticationMethods ( )
    {
        return Collections.emptySet ();
    }
}
