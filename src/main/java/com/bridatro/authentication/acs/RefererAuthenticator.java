/*
 * Authenticates by the referring URL: login checks that the referer attribute is present, keeps it
 * and builds principals, and getQuery turns the kept URL and the context into a referer credential
 * query. The reported methods are reset on each login and set to the referer method only when at
 * least one principal results.
 */
package com.bridatro.authentication.acs;

import com.bridatro.acs.api.value.query.CredentialQuery;
import com.bridatro.acs.api.value.query.RefererCredentialQuery;

import java.security.Principal;
import java.util.Collections;
import java.util.Set;

import javax.security.auth.login.LoginException;

/**
 * An Authenticator that handles Referer URLs.
 */
class RefererAuthenticator extends BaseAuthenticator {
    static final String[] REQUIRED_ATTRIBUTES =  { AuthenticatorConstants.REFERER_URL };

    private static final Set<AuthenticationMethod> AUTH_REFERER = Collections.singleton(AuthenticationMethod.RefererUrl);

    private Set<AuthenticationMethod> methods = AUTH_NONE;
    private String url = null;
    
    public Set<Principal> login() throws LoginException {
        methods = AUTH_NONE;
        // A missing referer attribute ends the login with no principals rather than an exception.
        if (!validateAttributes(attributeMap, REQUIRED_ATTRIBUTES)) {
            return Collections.emptySet();
        }
        url = attributeMap.get(AuthenticatorConstants.REFERER_URL);
        Set<Principal> p = buildPrincipals();
        if (!p.isEmpty()) {
            methods = AUTH_REFERER;
        }
        return p;
    }
    
    public CredentialQuery getQuery() {
        RefererCredentialQuery q =  new RefererCredentialQuery();
        q.setContext(getContext());
        q.setReferer(url);
        return q;
    }

    /* (non-Javadoc)
     * @see com.bridatro.authentication.acs.BaseAuthenticator#getAuthenticationMethods()
     */
    @Override
    public Set<AuthenticationMethod> getAuthenticationMethods() {
        return methods;
    }
}
