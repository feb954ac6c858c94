package com.bridatro.regactivation.email;

import com.bridatro.authentication.link.AuthenticatedLink;
import com.bridatro.authentication.link.AuthenticatedLinkGenerator;
import com.bridatro.email.EmailToFactory;
import com.bridatro.email.FormattedEmailSender;
import com.bridatro.email.FormattingEmailTO;
import com.bridatro.email.SimpleEmail;
import com.bridatro.format.FormatterException;
import com.bridatro.format.SingleTransformationParameters;
import com.bridatro.regactivation.RegistrationActivationRuntimeException;
import com.bridatro.regactivation.interfaces.RegistrationActivationHome;
import com.bridatro.regactivation.interfaces.RegistrationActivationRemote;
import com.bridatro.regactivation.interfaces.RegistrationActivator;
import com.bridatro.user.Identity;
import com.bridatro.user.IdentityType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * This class is run from the command line. It creates the necessary connections
 * and activator to obtain the pending registrations and sends an email for
 * each of them.
 * 
 */
public class Emailer {

    /** Logger */
    private static final Logger LOG = Logger.getLogger(Emailer.class);

    private static final String MESSAGE_BODY = "Publishing Technology Automatically Generated Email.";

    /**
     * Messages are sent with the html MIME subtype, so the templates are expected to produce HTML.
     */
    private static final String CONTENT_SUB_TYPE = "html";

    /*
     * Emailer Template Parameters
     */
    private static final String KEY_NAME = "fullName";

    private static final String KEY_ORGANISATION = "organisation";

    private static final String KEY_SIGNED_LINK = "signedLink";

    private static final String KEY_PRODUCTS = "products";

    private static final String KEY_LICENCES = "licences";    

    private static final String KEY_CUSTOMER_ID = "customerId";

    /**
     * Optional System property used for configuring the Registration Activation
     * Emailer email.
     * 
     * If this property is set this email value is substituted for the intended
     * recipient. This allows a set of email to be sent to a test address.
     */
    private static final String TEST_EMAIL = "regactivation.email.test";

    /**
     * The maximum number of registration activations that will be found at one
     * time.
     */
    private static final int MAX_RESULTS = 20;

    /**
     * The configuration values used in configuring the operation of this
     * Emailer.
     */
    private Properties config;

    /**
     * This object is used to provide information in building the email.
     */
    private RegistrationActivator registrationActivator;

    /**
     * Null leaves the message's own charset in place. main never calls setCharset, so a charset
     * applies only when this class is driven by other code.
     */
    private String charset = null;

    /**
     * This class is designed to be run from the command line using the entry
     * point of the main method.
     * 
     * @param args
     *            not used.
     */
    public static void main(String[] args) {
	LOG.log(Level.INFO, "main(...)");
	Emailer emailer = new Emailer();
	// Throwable is caught so that every failure ends as a log entry and nothing is rethrown from
	// main.
	try {
	    emailer.init();
	    emailer.batchProcessRegistrations();
	} catch (Throwable e) {
	    LOG.log(Level.ERROR, "A fatal error occurred processing pending registrations.", e);
	}
    }

    public void setCharset(String charset) {
	LOG.log(Level.DEBUG, MessageFormat.format("setCharset({0})", charset));
	this.charset = charset;
    }

    /**
     * Loads the configuration from the file named by the system property
     * PROPERTY_FILENAME, falling back to DEFAULT_PROPERTIES, and connects to
     * the registration activation bean.
     */
    private void init() {
	LOG.log(Level.DEBUG, "init()");

	// A relative name resolves against the working directory.
	String propertyFilename = System.getProperty(ConfigurationConstants.PROPERTY_FILENAME, ConfigurationConstants.DEFAULT_PROPERTIES);

	Properties emailerProperties = loadProperties(propertyFilename);

	/*
	 * set the emailer properties
	 */
	this.setConfig(emailerProperties);

	// Failure to look up or create the bean throws here, before any registration is read.
	RegistrationActivationRemote registrationActivationBean = lookupRegistrationActivationBean();

	/*
	 * Connects the registration activation session with the emailer
	 */
	this.setRegistrationActivator(registrationActivationBean);
    }

    private Properties loadProperties(String filename) {
	LOG.log(Level.DEBUG, MessageFormat.format("loadProperties({0})", filename));
	Properties prop = new Properties();
	try {
	    // A missing or unreadable file is fatal: init throws, main logs the error, and nothing is
	    // sent.
	    try (FileInputStream in = new FileInputStream(filename)) {
		prop.load(in);
	    }
	} catch (IOException e) {
	    LOG.log(Level.ERROR, MessageFormat.format("Unable to read the properties file {0}", filename), e);
	    throw new RegistrationActivationRuntimeException("Emailer - Unable to read the properties file " + filename,
		    e);
	}
	return prop;
    }

    private void batchProcessRegistrations() {
	LOG.log(Level.DEBUG, "batchProcessRegistrations()");
	boolean mayBeMore = true;
	// A RegistrationActivationRuntimeException or RemoteException from any step stops all
	// remaining batches. This includes one rejected copy address for a single identity. The
	// exception is logged, not rethrown.
	try {
	    // The loop ends only when the activator returns an empty batch, so each batch of at most
	    // MAX_RESULTS identities is emailed and then passed to updateAutoRegistrationProperty
	    // before the next query is made.
	    while (mayBeMore) {
		Collection<Identity> pendingRegistrations = findPendingRegistrations();

		if (pendingRegistrations.size() == 0) {
		    mayBeMore = false;
		    LOG.log(Level.DEBUG, "No Pending Registrations");
		    continue;
		}

		processRegistrations(pendingRegistrations);

		// A RegistrationActivationRuntimeException raised while building or sending any one
		// email skips this step and ends the whole run, so the batch stays pending.
		updateAutoRegistrationProperty(pendingRegistrations);
	    }
	} catch (RegistrationActivationRuntimeException e) {
	    LOG.log(Level.ERROR, "A fatal error occurred processing pending registrations.", e);
	} catch (RemoteException e) {
	    LOG.log(Level.ERROR, "A fatal error occurred processing pending registrations.", e);
	}
    }

    public void updateAutoRegistrationProperty(Collection<Identity> pendingRegistrations)
	    throws RegistrationActivationRuntimeException {
	LOG.log(Level.DEBUG,
		MessageFormat.format("updateAutoRegistrationProperty({0} identities)", pendingRegistrations.size()));
	try {
	    List<String> identityIds = new ArrayList<String>(pendingRegistrations.size());

	    for (Identity identity : pendingRegistrations) {
		identityIds.add(identity.getId());
	    }

	    // A new bean is looked up and created for every batch, rather than reusing the activator
	    // set in init.
	    RegistrationActivationRemote activationBean = lookupRegistrationActivationBean();

	    activationBean.updateAutoRegistrationProperty(identityIds);
	} catch (RemoteException e) {
	    throw new RegistrationActivationRuntimeException(e);
	}
    }

    private RegistrationActivationRemote lookupRegistrationActivationBean() {
	LOG.log(Level.DEBUG, "lookupRegistrationActivationBean()");
	try {

	    Context initialContext = new InitialContext();
	    RegistrationActivationHome registrationActivationHome = (RegistrationActivationHome) PortableRemoteObject
		    .narrow(initialContext.lookup("ejb/user/RegistrationActivation"), RegistrationActivationHome.class);

	    return registrationActivationHome.create();

	} catch (Exception e) {
	    LOG.log(Level.ERROR, "Unable to connect to Registration Activation Bean.", e);
	    throw new RegistrationActivationRuntimeException("Emailer - Unable to connect to Registration Activation Bean.", e);
	}
    }

    private Collection<Identity> findPendingRegistrations() throws RegistrationActivationRuntimeException,
	    RemoteException {
	LOG.log(Level.DEBUG, "findPendingRegistrations()");
	// At most MAX_RESULTS, that is 20, identities are requested per call.
	return getRegistrationActivator().findPendingRegistrations(MAX_RESULTS);
    }

    /**
     * This method builds an email for each pending registration and sends
     * them. If the TEST_EMAIL system property is set, the emails go to that
     * address instead.
     * 
     * @param pendingRegistrations
     *            a collection of Identity objects holding the pending
     *            registrations.
     */
    public void processRegistrations(Collection<Identity> pendingRegistrations) {
	LOG.log(Level.DEBUG, MessageFormat.format("processRegistrations({0} identities)",
		pendingRegistrations.size()));
	// The array is filled in the collection's iteration order. If building any one email throws,
	// no email in the batch is sent.
	FormattingEmailTO[] formattingEmailTOs = new FormattingEmailTO[pendingRegistrations.size()];
	int i = 0;
	for (Identity pendingRegistration : pendingRegistrations) {
	    formattingEmailTOs[i] = getFormattedEmail(pendingRegistration);
	    i++;
	}
	/*
	 * Send emails!
	 */
	LOG.log(Level.DEBUG, "Sending Emails");

	String mailHost = this.getConfig().getProperty(ConfigurationConstants.MAIL_HOST);

	/*
	 * Initialize the sender
	 */
	final FormattedEmailSender formattedEmailSender = new FormattedEmailSender(mailHost);

	try {
	    formattedEmailSender.sendFormattedEmails(formattingEmailTOs);
	} catch (FormatterException e) {
	    LOG.log(Level.ERROR, "An error occurred preparing to send the emails.", e);
	    throw new RegistrationActivationRuntimeException("Emailer - Unable to prepare the emails", e);
	} catch (MessagingException e) {
	    LOG.log(Level.ERROR, "An error occurred sending the email messages.", e);
	    throw new RegistrationActivationRuntimeException("Emailer - Unable to send the emails", e);
	}

	LOG.log(Level.DEBUG, "completed sending emails");
    }

    /**
     * Translates a pending registration into an email which can be
     * personalised.
     * 
     * @param pendingRegistration
     * @return the email together with its formatting parameters
     */
    private FormattingEmailTO getFormattedEmail(Identity pendingRegistration) {
	LOG.log(Level.DEBUG, MessageFormat.format("getFormattedEmail({0})", pendingRegistration));

	String organisation = pendingRegistration.getProperty("organisationName");
	String recipient = pendingRegistration.getProperty("email");
	String customerId = pendingRegistration.getProperty("customerId");
	String signedLink = generateSignedLink(pendingRegistration);
	Set<String> identityIds = new HashSet<String>();
	identityIds.add(pendingRegistration.getId());
	
	/*
	 * Licence information
	 */
	List<Map> licences= this.findLicences(pendingRegistration);

	String testRecipient = System.getProperty(TEST_EMAIL);

	// An empty value counts as unset. When it is set, every identity in the run is mailed to this
	// one address, while the configured CC and BCC recipients still apply.
	if (testRecipient != null && !testRecipient.isEmpty()) {
	    LOG.log(Level.DEBUG, MessageFormat.format("Changing recipient {0} to: {1}", recipient, testRecipient));
	    recipient = testRecipient;
	}

	String name = getNameOfIdentity(pendingRegistration);

	List<String> products = findSubscriptionsPending(pendingRegistration);

	/*
	 * Create the formatting data objects that provide data for the
	 * formatter
	 */

	/*
	 * Template Name
	 */
	String templateName = null;
	// Every identity type other than INSTITUTION gets the personal template.
	if (pendingRegistration.getType() == IdentityType.INSTITUTION) {
	    /*
	     * Institution Template
	     */
	    templateName = this.getConfig().getProperty(ConfigurationConstants.INSTITUTION_TEMPLATE_NAME);

	} else {
	    /*
	     * Personal Template
	     */
	    templateName = this.getConfig().getProperty(ConfigurationConstants.PERSONAL_TEMPLATE_NAME);
	}

	// This is done before the parameter map is filled, so both the template and the subject see
	// the default when the organisation is missing or empty.
	if (organisation == null || organisation.length() == 0) {
	    organisation = this.getConfig().getProperty(ConfigurationConstants.DEFAULT_ORGANISATION_NAME);
	}
	/*
	 * Template Path
	 */
	String templatePath = this.getConfig().getProperty(ConfigurationConstants.TEMPLATE_PATH);

	/*
	 * Subject
	 */
	String subject = this.getConfig().getProperty(ConfigurationConstants.EMAIL_SUBJECT);

	/*
	 * Sender
	 */
	String sender = this.getConfig().getProperty(ConfigurationConstants.EMAIL_SENDER);

	/*
	 * Parameter Map - must add all parameters required for the template
	 */
	Map<String, Object> parameterMap = new HashMap<String, Object>();
	parameterMap.put(KEY_NAME, name);
	parameterMap.put(KEY_ORGANISATION, organisation);
	parameterMap.put(KEY_SIGNED_LINK, signedLink);
	parameterMap.put(KEY_PRODUCTS, products);
	parameterMap.put(KEY_CUSTOMER_ID, customerId);
	parameterMap.put(KEY_LICENCES, licences);

	/*
	 * Individual Formatting Parameters
	 */

	SingleTransformationParameters transformationParameters = new SingleTransformationParameters();

	transformationParameters.setParameterMap(parameterMap);
	transformationParameters.setTemplateName(templateName);
	transformationParameters.setTemplatePath(templatePath);

	// The subject is evaluated as a Velocity template with the same parameters as the body, so it
	// may refer to fullName, organisation, signedLink, products, customerId and licences.
	subject = formatSubject(subject, parameterMap);

	EmailToFactory emailFactory = new EmailToFactory();

	SimpleEmail message = emailFactory.getSimpleEmail();

	message.setSubject(subject);
	message.setMessageBody(MESSAGE_BODY);

	if (charset != null) {
	    message.setCharset(charset);
	}

	try {

	    // An address the message rejects is replaced by the sender address, so the email still
	    // goes out, to the sender. The batch fails only if the sender address is rejected as well.
	    message.addAddressee(recipient);
	} catch (Exception e) {
	    LOG.log(Level.ERROR, MessageFormat.format(
		    "An error occurred setting the email address({0}) for identity: {1}; setting email address to {2}",
			 recipient, pendingRegistration.getId(), sender), e);
	    /*
	     * Set the recipient as the sender email address. If this fails
	     * throw an Exception.
	     */

	    try {
		message.addAddressee(sender);
	    } catch (Exception any) {
		LOG.log(Level.DEBUG, MessageFormat.format("An error occurred setting the sender email address({0})", sender), any);
		throw new RegistrationActivationRuntimeException("Emailer - An error occurred setting the sender email address(" + sender + ")", any);
	    }
	}
	addCopyRecipients(message, this.getConfig());

	try {
	    // A rejected sender address is fatal for the run, since there is nothing to fall back to.
	    message.setSender(sender);
	} catch (Exception any) {
	    LOG.log(Level.ERROR, MessageFormat.format("An error occurred setting the sender email address({0})", sender), any);
	    throw new RegistrationActivationRuntimeException("Emailer - An error occurred setting the sender email address(" + sender + ")", any);
	}
	message.setMimeSubType(CONTENT_SUB_TYPE);
	return new FormattingEmailTO(message, transformationParameters);
    }

    /**
     * Add carbon-copied and blind-carbon-copied email recipients.
     * Empty address lists are skipped.
     * @param message the message that will have the copied recipients added.
     * @param config the set of configuration properties.
     */
    private void addCopyRecipients(SimpleEmail message, Properties config) {
        String cc = config.getProperty(ConfigurationConstants.EMAIL_CC);
        if(cc != null && !cc.isEmpty())
        	for(String addr : cc.split(","))
        		addCopyRecipient(message, Message.RecipientType.CC, addr);

        String bcc = config.getProperty(ConfigurationConstants.EMAIL_BCC);
        if(bcc != null && !bcc.isEmpty())
        	for(String addr : bcc.split(","))
        		addCopyRecipient(message, Message.RecipientType.BCC, addr);
    }

    /**
     * Add a copy recipient of the given type with the given email address.
     * @param message the message that will have the copied recipients added.
     * @param type the type of recipient.
     * @param address the email address to add.
     */
    private void addCopyRecipient(SimpleEmail message, Message.RecipientType type, String address) {
	try {
	    // Unlike the main recipient, a failure here has no fallback and propagates out of
	    // getFormattedEmail.
	    message.addAddressee(type, new InternetAddress(address));
	} catch (Exception e) {
	    LOG.log(Level.ERROR, MessageFormat.format("An error occurred setting a copy email address({0})", address), e);
	    throw new RegistrationActivationRuntimeException("Emailer - An error occurred setting a copy email address(" + address + ")", e);
	}
    }
    
    /**
     * Evaluates the subject as a Velocity template against the parameters.
     * 
     * @param subject the subject template
     * @param parameterMap the template parameters
     * @return the formatted subject, or the unformatted subject on error
     */
    private String formatSubject(String subject, Map<String, Object> parameterMap) {

	VelocityContext context = new VelocityContext(parameterMap);
	StringWriter writer = new StringWriter();
	try {
	    Velocity.evaluate(context, writer, "Emailer Subject", subject);
	} catch (Exception e) {
	    LOG.log(Level.ERROR, "An error occurred formating the subject title.", e);
	    /*
	     * Ignore the error and return the subject.
	     */
	    return subject;
	}
	return writer.toString();
    }

    /**
     * Get the name of the Identity.
     * 
     * @param pendingRegistration
     * @return the title, first and last name joined by spaces, or the
     *         configured default title if none are set
     */
    protected String getNameOfIdentity(Identity pendingRegistration) {
	String title = pendingRegistration.getProperty("title");
	String firstName = pendingRegistration.getProperty("firstName");
	String lastName = pendingRegistration.getProperty("lastName");
	String name = "";
	// The parts are joined with single spaces and null parts are skipped: title "Dr", no first
	// name and last name "Smith" give "Dr Smith".
	if (title != null) {
	    name = title;
	}
	if (firstName != null) {
	    if (name.length() > 0) {
		name += ' ';
	    }
	    name += firstName;
	}
	if (lastName != null) {
	    if (name.length() > 0) {
		name += ' ';
	    }
	    name += lastName;
	}

	// This applies only when the title, first name and last name together add no characters. The
	// result is null if DEFAULT_TITLE is not configured.
	if (name.length() == 0) {
	    name = this.getConfig().getProperty(ConfigurationConstants.DEFAULT_TITLE);
	}
	return name;
    }

    /**
     * This method finds those subscriptions that are pending for the identity.
     * 
     * If an error occurs an exception is thrown.
     * 
     * @param pendingRegistration
     *            - the identity for which the pending activates must be found.
     * @return a List of String objects holding titles of pending subscriptions
     *         or an empty list.
     */
    private List<String> findSubscriptionsPending(Identity pendingRegistration) {
	LOG.log(Level.DEBUG, MessageFormat.format("findSubscriptionsPending({0})", pendingRegistration));
	try {
	    // Any RemoteException here is fatal for the run, not just for this identity.
	    return this.getRegistrationActivator().findResourceTitles(pendingRegistration.getId());
	} catch (RemoteException e) {
	    LOG.log(Level.ERROR, MessageFormat.format("An error occurred finding the resource titiles for id: {0}", pendingRegistration.getId()), e);
	    throw new RegistrationActivationRuntimeException("Emailer - An error occurred finding the resource titiles for id: " + pendingRegistration.getId() ,e);
	}
    }
    
    private List<Map> findLicences(Identity pendingRegistration) {
	LOG.log(Level.DEBUG, MessageFormat.format("findLicencesPending({0})", pendingRegistration));
	/*
	 * Gets the licence details that are required in the message
	 */
	try {
	    return this.getRegistrationActivator().findLicences(pendingRegistration.getId());
	} catch (RemoteException e) {
	    LOG.log(Level.ERROR, MessageFormat.format("An error occurred finding the resource titiles for id: {0}", pendingRegistration.getId()), e);
	    throw new RegistrationActivationRuntimeException("Emailer - An error occurred finding the resource titiles for id: " + pendingRegistration.getId() ,e);
	}
    }

    /**
     * Generate a signed link for the identity.
     * 
     * @param pendingRegistration
     *            - the identity that will need a link in the email.
     * @return returns a String holding the signed link that can be added to an
     *         email.
     */
    private String generateSignedLink(Identity pendingRegistration) {
	LOG.log(Level.DEBUG, MessageFormat.format("generateSignedLink({0})",pendingRegistration));
	String resourcePath = this.getConfig().getProperty(ConfigurationConstants.LINK_RESOURCE_PATH);

	AuthenticatedLinkGenerator linkGenerator = new AuthenticatedLinkGenerator();
	AuthenticatedLink authenticatedLink = linkGenerator.generatelink(pendingRegistration, resourcePath);

	/*
	 * The signed link is appended to the configured web address
	 */
	String webAddress = this.getConfig().getProperty(ConfigurationConstants.WEB_ADDRESS);

	// The two strings are joined with no separator, so WEB_ADDRESS must supply whatever comes
	// between the address and the link string.
	return webAddress + authenticatedLink.getAsString();
    }

    /**
     * @param config
     *            the config to set
     */
    public void setConfig(Properties config) {
	LOG.log(Level.DEBUG, MessageFormat.format("setConfig({0})",config));
	this.config = config;
    }

    /**
     * @return the config
     */
    public Properties getConfig() {
	return config;
    }

    /**
     * @param registrationActivator
     *            the registrationActivator to set
     */
    public void setRegistrationActivator(RegistrationActivator registrationActivator) {
	LOG.log(Level.DEBUG, MessageFormat.format("setRegistrationActivator({0})",registrationActivator ));
	this.registrationActivator = registrationActivator;
    }

    /**
     * @return the registrationActivator
     */
    public RegistrationActivator getRegistrationActivator() {
	return registrationActivator;
    }
}
