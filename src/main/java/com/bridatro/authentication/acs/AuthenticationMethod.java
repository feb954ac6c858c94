package com.bridatro.authentication.acs;

/**
 * enumeration of possible authentication types
 *
 */
public enum AuthenticationMethod
{
    /**
     * Values each authenticator reports through getAuthenticationMethods.
     */
    Password,
    IpAddress,
    RefererUrl,
    SignedLink,
    ExternalId
}
