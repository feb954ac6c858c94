/*
 * Contract the controller drives in order: setContext, setAttributes and setIdentityService, then
 * setUp, login and getPrimaryPrincipals, with release at the end; getAuthenticationMethods reports
 * on the last login.
 */
package com.bridatro.authentication.acs;

import com.bridatro.acs.api.IdentityService;

import java.security.Principal;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

public interface Authenticator
{
    public void setContext (String ctx);
    public void setAttributes (Map <String, String> attributes);
    public void setIdentityService (IdentityService isrv);
    public void setUp ();
    public Set <Principal> login () throws LoginException;
    public Set <Principal> getPrimaryPrincipals ();
    public void release ();

    public Set <AuthenticationMethod> getAuthenticationMethods ();
}
