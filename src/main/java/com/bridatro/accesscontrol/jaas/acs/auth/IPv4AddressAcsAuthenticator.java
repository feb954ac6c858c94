package com.bridatro.accesscontrol.jaas.acs.auth;

import com.bridatro.accesscontrol.api.value.AuthenticationMethod;
import com.bridatro.acs.api.value.query.IPv4AddressCredentialQuery;
import com.bridatro.acs.api.value.query.IdentityQuery;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Set;

import org.apache.log4j.Level;

/**
 * Authorisation based on source IP address.
 *
 * The login() method should be provided with a map of credentials containing
 * a value with key IPv4AddressAcsAuthenticator.IP_ADDRESS, whose value is a
 * string of the form
 *
 * x.x.x.x where 0 <= x <= 255 and x.x.x.x is a valid IPv4 address
 */
public class IPv4AddressAcsAuthenticator extends AcsAuthenticator
{
    /**
     * Key which should be used for ip addresses.
     */
    public static final String IP_ADDRESS     = "ipAddress";   //$NON-NLS-1$

    @Override
    protected boolean containsSufficientCredentials()
    {
        return getCredentials().containsKey(IP_ADDRESS);
    }

    @Override
    protected IdentityQuery getQuery()
    {
        IPv4AddressCredentialQuery query = new IPv4AddressCredentialQuery();
        query.setContext(getContext());
        query.setIpAddress(parseIPv4Address(getCredentials().get(IP_ADDRESS)));
        return query;
    }

    @Override
    public Set<AuthenticationMethod> getAuthenticationMethods()
    {
        Set<AuthenticationMethod> method = null;

        if (isAuthenticated())
        {
            method = Collections.singleton(AuthenticationMethod.ipAddress);
        } else
        {
            method = Collections.emptySet();
        }

        return method;
    }

    /**
     * Break an IPv4 address into 4 individual integers.
     *
     * @param address IPv4 address to parse.
     * @return Array of 4 integers (should be between 0 and 255 inclusive).
     * @exception IllegalArgumentException if the address does not conform to
     *                IPv4 notation.
     */
    private int[] parseIPv4Address(String address)
    {
        int[] ip = new int[4];
        String[] octets = address.split("\\."); //$NON-NLS-1$

        if (octets.length != ip.length)
        {
            LOG.log(Level.WARN, MessageFormat.format(
                    "unparseable IP address {0}", address));    //$NON-NLS-1$
            throw new IllegalArgumentException(MessageFormat.format(
                    "unparseable IP address {0}", address));    //$NON-NLS-1$
        }


        for (int i=0; i<ip.length; i++)
        {
            try
            {
                ip[i] = Integer.parseInt(octets[i]);
                if (ip[i] < 0 || ip[i] > 255)
                {
                    LOG.log(Level.WARN, MessageFormat.format(
                            "illegal value in IP address {0}", address));    //$NON-NLS-1$
                    throw new IllegalArgumentException(MessageFormat.format(
                            "illegal value in IP address {0}", address));    //$NON-NLS-1$
                }

            } catch (NumberFormatException e)
            {
                LOG.log(Level.DEBUG, MessageFormat.format(
                        "unparseable IP address {0}", address));    //$NON-NLS-1$
                throw new IllegalArgumentException(MessageFormat.format(
                        "unparseable IP address {0}", address));    //$NON-NLS-1$
            }
        }

        return ip;
    }
}
