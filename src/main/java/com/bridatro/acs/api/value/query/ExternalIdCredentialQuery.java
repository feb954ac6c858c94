package com.bridatro.acs.api.value.query;

/**
 * Credential query by external id: the login's external id equals the given
 * one.
 */
public class ExternalIdCredentialQuery extends CredentialQuery
{
    private static final long serialVersionUID = 1L;

    private String externalId = null;

    public String getExternalId()
    {
        return externalId;
    }

    public void setExternalId(String externalId)
    {
        this.externalId = externalId;
    }

    @Override
    public String toString()
    {
        return "ExternalIdCredentialQuery[context=" + getContext()
                + ", externalId=" + externalId + "]";
    }
}
