/*
 * Handles a form that resends the pending-registration email for one customer. handle acts only
 * when the customerId, countryCode and emailAddress parameters are all present. It looks up the
 * identity through the ACS bean by the lowercased customer id and checks that its country property
 * matches the submitted code and that it still has an autoRegistration property. It then sends the
 * email through an Emailer configured from a classpath properties resource. A failed check returns
 * the view with an error message attribute, and any exception routes to the error target. Both
 * session beans are looked up lazily and cached in instance fields.
 */
package com.bridatro.regactivation.handler;

import com.ingenta.acs.core.interfaces.Acs;
import com.ingenta.acs.core.interfaces.AcsHome;
import com.ingenta.acs.core.values.ACSIdentity;
import com.ingenta.acs.exception.AcsException;
import com.ingenta.servlet.Handler;
import com.ingenta.servlet.HandlerException;
import com.ingenta.servlet.HandlerRequest;
import com.ingenta.servlet.HandlerResponse;
import com.ingenta.servlet.HandlerRuntimeException;
import com.ingenta.servlet.SimpleHandler;
import com.ingenta.servlet.Target;
import com.bridatro.authentication.acs.PrincipalFactory;
import com.bridatro.containerservices.ContainerServicesHelper;
import com.bridatro.regactivation.email.Emailer;
import com.bridatro.regactivation.interfaces.RegistrationActivationLocalHome;
import com.bridatro.regactivation.interfaces.RegistrationActivator;
import com.bridatro.user.Identity;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Handler used for re-sending emails about pending registration
 */
public class ManualActivationHandler extends SimpleHandler implements Handler {
	/**
	 * Request parameter names; all three must be non-null for handle to treat the request as a
	 * form submission.
	 */
	public static final String PARAM_CUSTOMER_ID = "customerId";
	public static final String PARAM_COUNTRY_CODE = "countryCode";
	public static final String PARAM_EMAIL_ADDRESS = "emailAddress";
	public static final String ATTR_ERROR_MESSAGE = "errorMessage";

	/**
	 * Error key stored under ATTR_ERROR_MESSAGE when no identity is found or the country and
	 * autoRegistration checks fail.
	 */
	private static final String MESSAGE_INVALID_CUSTOMER_ID = "invalidCustomerId";
	private static final String DEFAULT_CONFIG_FILENAME = "/conf/regactivation.properties";
	/**
	 * Fallback resource, read only when loading the primary one fails with something other than
	 * IOException.
	 */
	private static final String DEFAULT_CONFIG_FILENAME_P2W = "/regactivation.properties";
	private static final String ACS_JNDI_NAME = "ejb/Acs";
	private static final String ERROR_TARGET = "error";

	private static Logger log = Logger.getLogger(ManualActivationHandler.class);

	/**
	 * Both fields start null and are filled on first use by getRegistrationActivator and
	 * getAcsBean, then reused by later requests on this handler instance.
	 */
	private RegistrationActivator registrationActivator;
	private Acs acsEjb;

	@SuppressWarnings("unchecked")
	public Target handle(HandlerRequest request, HandlerResponse response)
			throws HandlerException, HandlerRuntimeException {
		log.debug("handle");
		debugRequestParameters(request);
		// Stays "view" when the form was not submitted or validation fails.
		Target target = getTarget(request, "view");

		try {
			// getIdentity is reached only after this check, so its toLowerCase call on the
			// customerId parameter never sees null.
			if (isUserAttemptedForm(request)) {
				Identity identity = getIdentity(request);
				if (isValidCustomerId(identity, request)) {
					target = sendEmail(identity, request);
				} else {
					setErrorMessage(request, MESSAGE_INVALID_CUSTOMER_ID);
				}
			}
		} catch (Exception e) {
			// Lookup, configuration and email failures all end here and return the error target
			// instead of propagating.
			log.warn("Failed to manual activate record.", e);
			return getTarget(request, ERROR_TARGET);
		}
		log.debug("done");
		return target;
	}

	@SuppressWarnings("unchecked")
	private Target sendEmail(final Identity identity,
			final HandlerRequest request) throws HandlerException {
		log.debug("sendEmail");
		Emailer emailer = new Emailer();

		String filename = DEFAULT_CONFIG_FILENAME;

		Properties config = new Properties();
		// If the primary resource is absent, getResourceAsStream returns null and load throws
		// NullPointerException, which falls to the second catch and loads the fallback. An
		// IOException while reading the primary is rethrown instead. A missing fallback also
		// throws NullPointerException, which handle turns into the error target.
		try (InputStream input = getClass().getResourceAsStream(filename)) {
			config.load(input);

		} catch (IOException ioe) {
			log.debug("Unable to load ManualActivationHander config", ioe);
			throw new HandlerException(
					"Unable to load ManualActivationHander config", ioe);

		} catch (Exception e) {
			try (InputStream inputAlternative = getClass().getResourceAsStream(
						DEFAULT_CONFIG_FILENAME_P2W)) {
				config.load(inputAlternative);
			} catch (IOException ioe) {
				log.debug("Unable to load ManualActivationHander config", e);
				throw new HandlerException(
						"Unable to load ManualActivationHander config", e);
			}
		}

		emailer.setConfig(config);

		emailer.setCharset("UTF-8");
		emailer.setRegistrationActivator(getRegistrationActivator());

		// The single identity is wrapped in a collection because the emailer methods take a
		// collection.
		Collection<Identity> pendingRegistrations = new ArrayList<Identity>();
		pendingRegistrations.add(identity);

		// Read before processRegistrations runs, so the check below uses the value the identity
		// had on entry.
		String autoRegistration = identity
				.getProperty("autoRegistration");
		emailer.processRegistrations(pendingRegistrations);

		// The auto-registration property is updated only for identities whose value is exactly
		// "email".
		if ("email"
				.equals(autoRegistration)) {
			emailer.updateAutoRegistrationProperty(pendingRegistrations);
		}

		return getTarget(request, "success");
	}

	/**
	 * Valid only when an identity was found, its country property equals the submitted countryCode
	 * exactly and case-sensitively, and it has an autoRegistration property. For example, a stored
	 * "GB" against a submitted "gb" fails.
	 */
	private boolean isValidCustomerId(Identity identity, HandlerRequest request) {
		log.debug("isValidCustomerId");
		if (identity == null) {
			return false;
		}
		String countryCode = request.getParameter(PARAM_COUNTRY_CODE);
		String idCountryCode = identity.getProperty("country");
		String autoRegistration = identity
				.getProperty("autoRegistration");
		String emailAddress = request.getParameter(PARAM_EMAIL_ADDRESS);
		return idCountryCode != null && idCountryCode.equals(countryCode)
				&& autoRegistration != null && emailAddress != null;
	}

	private boolean isUserAttemptedForm(HttpServletRequest request) {
		String countryCode = request.getParameter(PARAM_COUNTRY_CODE);
		String customerId = request.getParameter(PARAM_CUSTOMER_ID);
		String emailAddress = request.getParameter(PARAM_EMAIL_ADDRESS);

		boolean isAttemptedForm = countryCode != null && customerId != null
				&& emailAddress != null;
		log.debug(isAttemptedForm);
		return isAttemptedForm;
	}

	private Identity getIdentity(HandlerRequest request)
			throws HandlerException {

		// The search uses the lowercased value, so a submitted "AB12" is looked up as "ab12".
		String customerId = request.getParameter(PARAM_CUSTOMER_ID)
				.toLowerCase();
		String emailAddress = request.getParameter(PARAM_EMAIL_ADDRESS);
		log.debug("getIdentity " + customerId);
		try {
			ACSIdentity[] acsIdentities = getAcsBean()
					.getIdentitiesForProperty("customerId", customerId, 1);
			// Only the first returned identity is used; an empty result yields null, which
			// isValidCustomerId rejects.
			if (acsIdentities.length <= 0) {
				return null;
			}
			ACSIdentity acsIdentity = acsIdentities[0];
			// The email address from the form is added to the ACS identity before the Identity
			// principal is built from it.
			acsIdentity.addProperty("email", emailAddress);
			return PrincipalFactory.buildIdentity(null, null, acsIdentity);
		} catch (AcsException e) {
			log.debug("Unable to lookup the identity", e);
			throw new HandlerException("Unable to lookup the identity", e);
		} catch (RemoteException e) {
			log.debug("Unable to lookup the identity", e);
			throw new HandlerException("Unable to lookup the identity", e);
		}
	}

	protected String getViewId(HandlerRequest request) {
		return "view";
	}

	private void setErrorMessage(HandlerRequest request, String errorMessage) {
		request.setAttribute(ATTR_ERROR_MESSAGE, errorMessage);
	}

	@SuppressWarnings("unchecked")
	private void debugRequestParameters(HttpServletRequest request) {
		// Writes every parameter name and value, but only when debug logging is enabled.
		if (log.isDebugEnabled()) {
			log.debug("REQUEST PARAMETERS");
			Enumeration<String> parameterNames = request.getParameterNames();
			while (parameterNames.hasMoreElements()) {
				String name = parameterNames.nextElement();
				String value = request.getParameter(name);
				log.debug(name + " = " + value);
			}
			log.debug("END REQUEST PARAMETERS");
		}
	}

	private Acs getAcsBean() {
		log.debug("getAcsBean");
		if (acsEjb == null) {
			log.debug("get ACS via JNDI");
			ContainerServicesHelper servicesHelper = new ContainerServicesHelper();
			acsEjb = (Acs) servicesHelper.createStatelessSessionBean(
					ACS_JNDI_NAME, AcsHome.class);
		}
		log.debug("returning Acs");
		return acsEjb;
	}

	protected RegistrationActivator getRegistrationActivator() {
		log.debug("getRegistrationActivator");
		// Uses the local home "ejb/user/RegistrationActivationLocal", whereas
		// RegistrationActivationDelegate looks up "ejb/user/RegistrationActivation".
		if (registrationActivator == null) {
			log.debug("getRegistrationActivator via JNDI");
			ContainerServicesHelper servicesHelper = new ContainerServicesHelper();
			registrationActivator = (RegistrationActivator) servicesHelper
					.createStatelessSessionBean(
							"ejb/user/RegistrationActivationLocal",
							RegistrationActivationLocalHome.class);
		}
		log.debug("returning registrationActivator");
		return registrationActivator;
	}
}
