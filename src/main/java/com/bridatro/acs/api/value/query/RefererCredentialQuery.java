package com.bridatro.acs.api.value.query;

/**
 * Credential query by referring page: the login's registered referer URL is
 * a case-insensitive prefix of the presented URL.
 */
public class RefererCredentialQuery extends CredentialQuery
{
    private static final long serialVersionUID = 1L;

    private String referer = null;

    public String getReferer()
    {
        return referer;
    }

    /**
     * @param referer URL of the referring page
     */
    public void setReferer(String referer)
    {
        this.referer = referer;
    }

    @Override
    public String toString()
    {
        return "RefererCredentialQuery[context=" + getContext()
                + ", referer=" + referer + "]";
    }
}
