package com.bridatro.acs.api.value.query;

import java.util.Arrays;

/**
 * Credential query by IPv4 address: every octet of the address lies within
 * the login's low..high range for that octet. Nested ranges may match
 * several logins; all their identities are returned.
 */
public class IPv4AddressCredentialQuery extends CredentialQuery
{
    private static final long serialVersionUID = 1L;

    private int[] ipAddress = null;

    /**
     * @return the four octets, each 0..255
     */
    public int[] getIpAddress()
    {
        return ipAddress;
    }

    /**
     * @param ipAddress the four octets, each 0..255
     */
    public void setIpAddress(int[] ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    @Override
    public String toString()
    {
        return "IPv4AddressCredentialQuery[context=" + getContext()
                + ", ipAddress=" + Arrays.toString(ipAddress) + "]";
    }
}
