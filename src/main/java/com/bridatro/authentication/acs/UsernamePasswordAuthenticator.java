/*
 * Authenticates by username and password. login checks that both attributes are present, builds a
 * credential query from them and the context, and then builds principals, and getQuery hands back
 * that stored query. Methods are reset on each login and become the password method only when
 * principals were found.
 */
package com.bridatro.authentication.acs;

import com.bridatro.acs.api.value.query.CredentialQuery;
import com.bridatro.acs.api.value.query.UsernamePasswordCredentialQuery;

import java.security.Principal;
import java.util.Collections;
import java.util.Set;

import javax.security.auth.login.LoginException;

/**
 * An Authenticator for username and password credentials.
 */
class UsernamePasswordAuthenticator extends BaseAuthenticator {
    static final String[] REQUIRED_ATTRIBUTES =  { AuthenticatorConstants.USERNAME, AuthenticatorConstants.PASSWORD };
    
    private static final Set<AuthenticationMethod> AUTH_PWD = Collections.singleton(AuthenticationMethod.Password);
    
    private Set<AuthenticationMethod> methods = AUTH_NONE;
    /**
     * Stays null until a login passes attribute validation; getQuery returns it as it is.
     */
    private UsernamePasswordCredentialQuery query = null;
    
    public Set<Principal> login() throws LoginException {
        methods = AUTH_NONE;
        if (!validateAttributes(attributeMap, REQUIRED_ATTRIBUTES)) {
            return Collections.emptySet();
        }
        query = new UsernamePasswordCredentialQuery();
        query.setContext(getContext());
        query.setUsername(attributeMap.get(AuthenticatorConstants.USERNAME));
        // The query takes the password as a char array, so the attribute string is converted here.
        query.setPassword(attributeMap.get(AuthenticatorConstants.PASSWORD).toCharArray());
        Set<Principal> p =  buildPrincipals();
        if (!p.isEmpty()) {
            methods = AUTH_PWD;
        }
        return p;
    }

    protected CredentialQuery getQuery() {
        return query;
    }

    /* (non-Javadoc)
     * @see com.bridatro.authentication.acs.BaseAuthenticator#getAuthenticationMethods()
     */
    @Override
    public Set<AuthenticationMethod> getAuthenticationMethods() {
        return methods;
    }
}
