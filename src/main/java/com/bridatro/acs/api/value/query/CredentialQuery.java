package com.bridatro.acs.api.value.query;

/**
 * Query for the identities whose logins accept a presented credential.
 * Common to every kind:
 * <ul>
 * <li>only ENABLED logins of ENABLED identities match;</li>
 * <li>the login's context must equal the query's context, unless the query's
 * context is null (any context);</li>
 * <li>a null credential value matches nothing.</li>
 * </ul>
 * The result holds one
 * {@link com.bridatro.acs.api.value.AuthenticatedIdentity} per matched
 * identity, carrying the matched login; no match gives an empty set.
 */
public abstract class CredentialQuery extends IdentityQuery
{
    private static final long serialVersionUID = 1L;

    private String context = null;

    public String getContext()
    {
        return context;
    }

    /**
     * @param context authentication context, null for any
     */
    public void setContext(String context)
    {
        this.context = context;
    }
}
