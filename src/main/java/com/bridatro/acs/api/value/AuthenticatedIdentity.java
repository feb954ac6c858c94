package com.bridatro.acs.api.value;

/**
 * An identity together with the login by which it was authenticated. Equality
 * stays that of {@link Identity} (by id).
 */
public class AuthenticatedIdentity extends Identity
{
    private static final long serialVersionUID = 1L;

    private Login login = null;

    /**
     * @param identity the identity whose fields are copied
     * @param login the login that authenticated it
     */
    public AuthenticatedIdentity(Identity identity, Login login)
    {
        super(identity);
        this.login = login;
    }

    public Login getLogin()
    {
        return login;
    }

    @Override
    public String toString()
    {
        return super.toString() + "[login=" + login + "]";
    }
}
