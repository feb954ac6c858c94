package com.bridatro.accesscontrol.api.value;

/**
 * The ways an identity can be authenticated by the ACS authenticators.
 */
public enum AuthenticationMethod
{
    /** username and password */
    password,
    /** the client's IP address */
    ipAddress,
    /** the referring page's URL */
    referer,
    /** a signed link */
    signedLink,
    /** an id given by an external system */
    external,
    /** an identity asserted by a trusted party */
    asserted
}
