/*
 * Authenticates by an external id taken from the attribute map. login resets the reported methods
 * and returns nothing when the externalId key is absent. Otherwise it builds a query from the
 * context and id, and the inherited buildPrincipals runs that query by calling getQuery. The
 * methods field then reflects whether that last login produced any principals.
 */
package com.bridatro.authentication.acs;

import com.bridatro.acs.api.value.query.CredentialQuery;
import com.bridatro.acs.api.value.query.ExternalIdCredentialQuery;

import java.security.Principal;
import java.util.Collections;
import java.util.Set;

import javax.security.auth.login.LoginException;

class ExternalIdAuthenticator extends BaseAuthenticator
{
    /**
     * Read reflectively by the controller's static block, so it must stay a static String[] with
     * this name.
     */
    final static String [] REQUIRED_ATTRIBUTES = { AuthenticatorConstants.EXTERNALID };

    private static final Set <AuthenticationMethod> AUTH_EXT_ID = Collections.singleton (AuthenticationMethod.ExternalId);

    private ExternalIdCredentialQuery query = null;
    /**
     * AUTH_EXT_ID while the last login yielded principals, else AUTH_NONE.
     */
    private Set <AuthenticationMethod>  methods     = AUTH_NONE;

    public Set<Principal> login () throws LoginException
    {
        methods = AUTH_NONE;
        if (!validateAttributes (attributeMap, REQUIRED_ATTRIBUTES))
        {
            return Collections.emptySet ();
        }

        // The query must be set before buildPrincipals, because the inherited query step reads it
        // back through getQuery.
        query = new ExternalIdCredentialQuery ();
        query.setContext (getContext ());
        query.setExternalId (attributeMap.get (AuthenticatorConstants.EXTERNALID));
        Set<Principal> p = buildPrincipals ();
        if (!p.isEmpty ())
        {
            methods = AUTH_EXT_ID;
        }
        return p;
    }

    protected CredentialQuery getQuery ()
    {
        return query;
    }

    public Set <AuthenticationMethod> getAuthenticationMethods ( )
    {
        return methods;
    }
}
