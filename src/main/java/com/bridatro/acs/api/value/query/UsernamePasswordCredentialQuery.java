package com.bridatro.acs.api.value.query;

/**
 * Credential query by username and password: the login's username equals
 * the given one and the password verifies against the login's password.
 */
public class UsernamePasswordCredentialQuery extends CredentialQuery
{
    private static final long serialVersionUID = 1L;

    private String username = null;

    private char[] password = null;

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public char[] getPassword()
    {
        return password;
    }

    public void setPassword(char[] password)
    {
        this.password = password;
    }

    @Override
    public String toString()
    {
        return "UsernamePasswordCredentialQuery[context=" + getContext()
                + ", username=" + username + "]";
    }
}
