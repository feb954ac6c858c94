package com.bridatro.acs.api.value.query;

import com.bridatro.acs.api.value.Login;

/**
 * Query by example over logins. A login matches when every non-null field of
 * the template (id, context, username, state) equals its own, and it holds
 * every property of the template with an equal value. No other condition is
 * implied. Each matching login yields an
 * {@link com.bridatro.acs.api.value.AuthenticatedIdentity} of its owner with
 * that login.
 */
public class AuthenticationQuery extends IdentityQuery
{
    private static final long serialVersionUID = 1L;

    private Login loginQuery = new Login();

    /**
     * @return the login template, to be filled in by the caller
     */
    public Login getLoginQuery()
    {
        return loginQuery;
    }

    @Override
    public String toString()
    {
        return "AuthenticationQuery[" + loginQuery + "]";
    }
}
