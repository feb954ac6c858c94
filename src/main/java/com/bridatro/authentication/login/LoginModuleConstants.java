/*
 * Holds string constants shared by the login modules: group names, shared-state keys, the default
 * user context, and request attribute and parameter names. It also holds signed-link parameter
 * keys paired with short default names. The private constructor stops the class from being
 * created. In the shown code, CookieLoginModule uses DEFAULT_USER_CTX as its context fallback, and
 * PostRegistrationLoginModule keeps its principal set under SHARED_PRINCIPALS.
 */
package com.bridatro.authentication.login;

/**
 * All functional Constants used in login modules.
 */
public class LoginModuleConstants
{
	// Group names
	public static final String GRP_CALLER_PRINCIPAL = "CallerPrincipal";
	/**
	 * Names for groups of principals, kept beside the single caller-principal group.
	 */
	public static final String GRP_ALL_CALLER_PRINCIPALS = "AllCallerPrincipals";
	public static final String GRP_ROLES = "Roles";
	
	// Shared State Names
	public static final String SHARED_USER_PRINCIPAL = "AbstractLoginModule.userPrincipal";
	/**
	 * The shared-state key under which a sign-in object is kept.
	 */
	public static final String SHARED_SIGN_IN = "SignInObject";
	/**
	 * PostRegistrationLoginModule stores a Set of principals under this key, creating it when
	 * absent and adding to it on each login.
	 */
	public static final String SHARED_PRINCIPALS = "AllPrincipals";

    // Default user context
    public static final String DEFAULT_USER_CTX = "i";

    // Request attributes
    public static final String LOGIN_ERROR_ATTRIBUTE = "loginMessage";
    /**
     * Request attribute names. LOGIN_ERROR_MESSAGE shares the value "authentication" with
     * PARAM_MESSAGE, one as an attribute and one as a parameter.
     */
    public static final String LOGIN_ERROR_RETURN_URL_ATTRIBUTE = "loginReturnUrl";
    public static final String LOGIN_INDICATOR = "loginIndicator";
    public static final String LOGIN_ERROR_MESSAGE = "authentication";
    public static final String DEFAULT_ERROR_MESSAGE = "error";
    public static final String LOGIN_NAME = "loginName";
    public static final String LOGIN_PASSWORD = "loginPassword";
    public static final String LOGIN_TARGET = "loginRedirectPage";
    public static final String ERROR_PAGE = "loginErrorPage";
    
    // Request parameters
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_URL = "url";
    public static final String PARAM_REDIRECT = "redirect";
    public static final String PARAM_REMEMBER = "remember";
    /**
     * Same text as LOGIN_ERROR_MESSAGE, so the request parameter and the request attribute have
     * the same name.
     */
    public static final String PARAM_MESSAGE = "authentication";

    // Signed Link Parameters
    public static final String PARAM_SIGNED_LINK_ORIGINATOR =
            "com.bridatro.authentication.login.SignedLinkOriginatorParam";
    /**
     * Each PARAM_SIGNED_LINK_* key is fully qualified by package, unlike the short
     * DEFAULT_SIGNED_LINK_* names below that share its suffix.
     */
    public static final String PARAM_SIGNED_LINK_IDENTITY =
            "com.bridatro.authentication.login.SignedLinkIdentityParam";
    public static final String PARAM_SIGNED_LINK_TIMESTAMP =
            "com.bridatro.authentication.login.SignedLinkTimestampParam";
    public static final String PARAM_SIGNED_LINK_SIGNATURE =
            "com.bridatro.authentication.login.SignedLinkSignatureParam";
    public static final String PARAM_SIGNED_LINK_USERNAME =
            "com.bridatro.authentication.login.SignedLinkUsernameParam";
    /**
     * Short default names, one for each signed-link key above.
     */
    public static final String DEFAULT_SIGNED_LINK_ORIGINATOR = "originator";
    public static final String DEFAULT_SIGNED_LINK_IDENTITY = "identity";
    public static final String DEFAULT_SIGNED_LINK_TIMESTAMP = "timestamp";
    public static final String DEFAULT_SIGNED_LINK_SIGNATURE = "signature";
    /**
     * Same value as PARAM_USERNAME.
     */
    public static final String DEFAULT_SIGNED_LINK_USERNAME = "username";
    
    /**
     * Constants only; the class is never instantiated.
     */
    private LoginModuleConstants () {}
}
