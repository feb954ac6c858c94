package com.bridatro.authentication.acs;

/**
 * constants used for authentication
 *
 */
public class AuthenticatorConstants
{
    /**
     * Not instantiable. These strings are keys of the attribute map. The controller selects
     * authenticators by which keys are present, comparing against each class's
     * REQUIRED_ATTRIBUTES. Matching is exact and case-sensitive, so a key's spelling, as in
     * REFERER_URL, must match exactly.
     */
    private AuthenticatorConstants ()
    {
    }

    /**
     * field for storing username
     */
    public static final String USERNAME = "username";

    /**
     * field for storing password
     */
    public static final String PASSWORD = "password";

    /**
     * field for storing external id
     */
    public static final String EXTERNALID = "externalId";

    /**
     * field for storing refererurl
     */
    public static final String REFERER_URL = "REFERER_URL";

    /**
     * field for determining the ipaddress to check for
     */
    public static final String IPADDRESS = "ipAddress";

    /**
     * field determines real name of the user as part of signed link authentication
     */
    public static final String SIGNED_LINK_IDENTITY = "SignedLinkIdentity";

    /**
     * field stores the Identity of the originator as part of signed link authentication
     */
    public static final String SIGNED_LINK_ORIGINATOR = "SignedLinkOriginator";

    /**
     * field stores path for signed link authentication
     */
    public static final String SIGNED_LINK_PATH = "SignedLinkPath";

    /**
     * field stores timestamp of the validto date as part of signed link authentication
     */
    public static final String SIGNED_LINK_TIMESTAMP = "SignedLinkTimestamp";

    /**
     * field for storage of the signature for signed link authentication
     */
    public static final String SIGNED_LINK_SIGNATURE = "SignedLinkSignature";

    /**
     * field for storage of the username for signed link authentication
     */
    public static final String SIGNED_LINK_USERNAME = "SignedLinkUsername";

    /**
     * field for detecting the ip address' geographical location
     */
    public static final String COUNTRY_CODE = "country";
}
