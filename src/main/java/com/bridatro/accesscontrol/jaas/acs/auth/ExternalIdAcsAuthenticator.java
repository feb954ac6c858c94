package com.bridatro.accesscontrol.jaas.acs.auth;

import com.bridatro.accesscontrol.api.value.AuthenticationMethod;
import com.bridatro.acs.api.value.query.ExternalIdCredentialQuery;
import com.bridatro.acs.api.value.query.IdentityQuery;

import java.util.Collections;
import java.util.Set;

/**
 * Authenticator implementation for authentication via distributed
 * authentication.
 *
 * The login() method should be provided with a map of credentials containing
 * a value with key ExternalIdAcsAuthenticator.EXTERNAL_ID which represents
 * the identity's external identification string.
 */
public class ExternalIdAcsAuthenticator extends AcsAuthenticator
{
    /**
     * Key which should be used for external identities.
     */
    public static final String EXTERNAL_ID  = "externalId"; //$NON-NLS-1$

    @Override
    protected boolean containsSufficientCredentials()
    {
        return getCredentials().containsKey(EXTERNAL_ID);
    }

    @Override
    protected IdentityQuery getQuery()
    {
        ExternalIdCredentialQuery query = new ExternalIdCredentialQuery();
        query.setContext(getContext());
        query.setExternalId(getCredentials().get(EXTERNAL_ID));
        return query;
    }

    @Override
    public Set<AuthenticationMethod> getAuthenticationMethods()
    {
        Set<AuthenticationMethod> method = null;

        if (isAuthenticated())
        {
            method = Collections.singleton(AuthenticationMethod.external);
        } else
        {
            method = Collections.emptySet();
        }

        return method;
    }
}
