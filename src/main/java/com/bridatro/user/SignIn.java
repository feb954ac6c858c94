package com.bridatro.user;

import java.io.Serializable;
import java.security.Principal;
import java.util.Set;

import javax.security.auth.login.LoginContext;

/**
 * <p>One successful login of an {@link AuthenticatedSubject}: the principals it brought, the
 * user principal among them, and the LoginContext that can log it out again.</p>
 *
 * <p>A Subject may hold several sign-ins at once; one of them is active.</p>
 */
public interface SignIn extends Serializable
{
    /**
     * @return the unique id of the sign-in; null until its user principal is set.
     */
    String getId();

    /**
     * @return the time of the sign-in, in milliseconds since the epoch.
     */
    long getTime();

    /**
     * @param lc the LoginContext that performed this sign-in.
     */
    void setLoginContext(LoginContext lc);

    /**
     * @return the LoginContext that performed this sign-in, or null.
     */
    LoginContext getLoginContext();

    /**
     * @return the principals of this sign-in, read-only.
     */
    Set<Principal> getPrincipals();

    /**
     * @param clazz the class of the principals wanted.
     * @return the principals of this sign-in that are instances of clazz, read-only.
     */
    <T extends Principal> Set<T> getPrincipals(Class<T> clazz);

    /**
     * @return the user principal of this sign-in.
     */
    Principal getUserPrincipal();

    /**
     * @param f a feature.
     * @return true if this sign-in offers the feature.
     */
    boolean hasFeature(AuthenticationFeature f);

    /**
     * @return the ACS login ids of the Identities of this sign-in, read-only.
     */
    Set<String> getAcsLoginIds();
}
