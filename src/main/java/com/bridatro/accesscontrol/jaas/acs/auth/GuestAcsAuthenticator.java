package com.bridatro.accesscontrol.jaas.acs.auth;

import com.bridatro.accesscontrol.api.value.AuthenticationMethod;
import com.bridatro.acs.api.value.query.IdentityQuery;
import com.bridatro.acs.api.value.query.SimpleIdentityQuery;

import java.util.Collections;
import java.util.Set;

/**
 * Authenticator implementation for guest access.
 *
 * This class does not require credentials as such.  To configure
 * this guest identity, use setGuestId(String id) to set ACS identifier
 * which will be used to validate a guest login.
 */
public class GuestAcsAuthenticator extends AcsAuthenticator
{
    /**
     * ACS identifier to use as guest.
     */
    private String guestId = "guest"; //$NON-NLS-1$

    /**
     * Set the ACS identifier for guest login.
     *
     * @param id Identifier in ACS to associate with guest login.
     */
    public void setGuestId(String id)
    {
        guestId = id;
    }

    @Override
    protected boolean containsSufficientCredentials()
    {
        return true;
    }

    @Override
    public Set<AuthenticationMethod> getAuthenticationMethods()
    {
        return Collections.emptySet();
    }

    @Override
    protected IdentityQuery getQuery()
    {
        SimpleIdentityQuery query = new SimpleIdentityQuery();
        query.getQuery().setId(guestId);
        return query;
    }
}
