/*
 * Authenticates a request by the IPv4 address in its attribute map. login parses the dotted string
 * into four octets, stores them and calls the inherited buildPrincipals, while getQuery wraps the
 * stored octets and the context in an IPv4 address credential query. Each login first clears the
 * stored address and the reported methods, so a failed parse leaves both empty and yields an empty
 * principal set rather than an exception. The methods set becomes the IP-address method only when
 * principals were found.
 */
package com.bridatro.authentication.acs;

import com.bridatro.acs.api.value.query.CredentialQuery;
import com.bridatro.acs.api.value.query.IPv4AddressCredentialQuery;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Set;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An Authenticator that handles IP addresses submitted as the "ipAddress" pair in the attributes, formatted as a string with dot notation.
 */
class IPAddressAuthenticator extends BaseAuthenticator {
    /**
     * Attribute names a caller must supply; login does not check them itself but relies on
     * parseIpAddress rejecting a missing value.
     */
    static final String[] REQUIRED_ATTRIBUTES = { AuthenticatorConstants.IPADDRESS };

    private static final Logger LOG = Logger.getLogger(IPAddressAuthenticator.class);
    private static final Set<AuthenticationMethod> AUTH_IP = Collections.singleton(AuthenticationMethod.IpAddress);

    private int[] ipAddress = null;
    private Set<AuthenticationMethod> methods = AUTH_NONE;
    
    public Set<Principal> login() throws LoginException {
        methods = AUTH_NONE;
        ipAddress = null;
        try {
            ipAddress = parseIpAddress(attributeMap.get(AuthenticatorConstants.IPADDRESS));
        } catch (IllegalArgumentException e) {
            // parseIpAddress has already logged the failure, and the login ends with no principals
            // instead of a LoginException.
            return Collections.emptySet();
        }
        Set<Principal> p =  buildPrincipals();
        if(!p.isEmpty()) {
            methods = AUTH_IP;
        }
        return p;
    }
    
    private int[] parseIpAddress(String address) {
        if (address == null) {
            LOG.log(Level.WARN, "no IP address supplied");
            throw new IllegalArgumentException("no IP address supplied");
        }
        
        int[] ip = new int[4];
        String[] octets = address.split("\\.");
        if (octets.length != ip.length) {
            LOG.log(Level.WARN, MessageFormat.format("unparseable IP address {0}", address));
            throw new IllegalArgumentException(MessageFormat.format("unparseable IP address {0}", address));
        }
        
        for (int i = 0; i < ip.length; i++) {
            try {
                ip[i] = Integer.parseInt(octets[i]);
                if (ip[i] < 0 || ip[i] > 255) {
                    LOG.log(Level.WARN, MessageFormat.format("illegal value in IP address {0}", address));
                    throw new IllegalArgumentException(MessageFormat.format("illegal value in IP address {0}", address));
                }
            } catch (NumberFormatException e) {
                LOG.log(Level.DEBUG, MessageFormat.format("unparseable IP address {0}", address));
                throw new IllegalArgumentException(MessageFormat.format("unparseable IP address {0}", address));
            }
        }
        return ip;
    }
    
    public CredentialQuery getQuery() {
        IPv4AddressCredentialQuery q  = new IPv4AddressCredentialQuery();
        q.setContext(getContext());
        q.setIpAddress(ipAddress);
        return q;
    }
    /* (non-Javadoc)
     * @see com.bridatro.authentication.acs.BaseAuthenticator#getAuthenticationMethods()
     */
    @Override
    public Set<AuthenticationMethod> getAuthenticationMethods() {
        return methods;
    }
    
}
