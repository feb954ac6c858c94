package com.bridatro.regactivation.email;

/**
 * Constants used in non-ejb code.
 */
public class ConfigurationConstants {
	// suppress default no-argument constructor
	private ConfigurationConstants() {
	}

	
	/**
	 * The system property naming the properties file this class picks up configuration properties from.
	 * This allows loading the properties from a non standard file.
	 * If it is not set, DEFAULT_PROPERTIES is used.
	 */
	protected static final String PROPERTY_FILENAME			= "regactivation.email.properties";
	
	/**
	 * Default properties file.
	 */
	protected static final String DEFAULT_PROPERTIES		= "regactivationemail.properties";
	
	/**
	 * PropertyFile property name for the file path to the Velocity templates.
	 */
	protected static final String TEMPLATE_PATH			= "TEMPLATE_PATH";
	
	/**
	 * PropertyFile property name for the subject of the email.
	 */
	protected static final String EMAIL_SUBJECT			= "EMAIL_SUBJECT";
	
	/**
	 * PropertyFile property name for the email address of the sender.
	 */
	protected static final String EMAIL_SENDER			= "EMAIL_SENDER";
	
	/**
	 * PropertyFile property name for the list of carbon-copied email addresses.
	 */
	protected static final String EMAIL_CC              = "EMAIL_CC";
	
	/**
	 * PropertyFile property name for the list of blind-carbon-copied email addresses.
	 */
	protected static final String EMAIL_BCC             = "EMAIL_BCC";
	
	/**
	 * PropertyFile property name for the template used to compose emails to personal identities. 
	 */
	protected static final String PERSONAL_TEMPLATE_NAME= "PERSONAL_TEMPLATE_NAME";
	
	/**
	 * PropertyFile property name - "MAIL_HOST".
	 */
	protected static final String MAIL_HOST				= "MAIL_HOST";
	
	/**
	 * Property name of the resource used to confirm registration.
	 */
	protected static final String LINK_RESOURCE_PATH	= "LINK_RESOURCE_PATH";
	
	/**
	 * Property name for the template used to compose emails to institution identities. 
	 */
	protected static final String INSTITUTION_TEMPLATE_NAME	= "INSTITUTION_TEMPLATE_NAME";
	
	/**
	 * Property name for the name used when the identity has no title or name.
	 */
	protected static final String DEFAULT_TITLE			= "DEFAULT_TITLE";
	
	/**
     * WEB_ADDRESS property.
     */
    public static final String WEB_ADDRESS                  = "WEB_ADDRESS";
    
    /**
     * DEFAULT_ORGANISATION_NAME property.
     */
    public static final String DEFAULT_ORGANISATION_NAME    = "DEFAULT_ORGANISATION_NAME";
    
    /**
     * FACET_BASE_URI property.
     */
    public static final String FACET_BASE_URI            = "FACET_BASE_URI";    
    /**
    * LICENCE_PROPERTY property.
    */
   public static final String LICENCE_PROPERTY                       = "LICENCE_PROPERTY"; 
}
