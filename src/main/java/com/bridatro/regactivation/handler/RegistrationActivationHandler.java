/*
 * Processes the activation form for a signed-in user who was auto-registered. Requests carrying a
 * signature parameter go straight to the view. Otherwise the session's user identity must still
 * have an autoRegistration property. It is then either linked or merged with an existing account
 * named by username and password, or given a new login from newUsername and newPassword. Both
 * paths then switch the session's subject to the resulting master identity, fire a logged-in event
 * and store the login context in the session. Known failures become error-message attributes on
 * the view, and other runtime exceptions are rethrown as HandlerException.
 */
package com.bridatro.regactivation.handler;

import com.ingenta.acs.core.values.ACSIdentity;
import com.ingenta.acs.core.values.ACSLogin;
import com.ingenta.servlet.ApplicationConfig;
import com.ingenta.servlet.Handler;
import com.ingenta.servlet.HandlerException;
import com.ingenta.servlet.HandlerRequest;
import com.ingenta.servlet.HandlerResponse;
import com.ingenta.servlet.HandlerRuntimeException;
import com.ingenta.servlet.SimpleHandler;
import com.ingenta.servlet.Target;
import com.ingenta.servlet.UnknownTargetException;
import com.bridatro.authentication.servlet.AuthenticationListenerHelper;
import com.bridatro.regactivation.MismatchedIdentityTypeException;
import com.bridatro.regactivation.NoSuchIdentityException;
import com.bridatro.regactivation.RegistrationActivationRuntimeException;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Identity;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Handler to display the registration activation form, and process submission.
 * 
 */
public class RegistrationActivationHandler extends SimpleHandler implements
		Handler {
	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_NEW_USERNAME = "newUsername";
	public static final String PARAM_NEW_PASSWORD = "newPassword";
	public static final String PARAM_SIGNATURE = "signature";
	public static final String ATTR_ERROR_MESSAGE = "errorMessage";
	public static final String MESSAGE_ID_NOT_FOUND = "identityNotFound";
	private static final Logger LOG = Logger
			.getLogger(RegistrationActivationHandler.class);
	private static final String MESSAGE_USER_EXISTS = "usernameExists";
	private static final String MESSAGE_FAILED_VALIDATION = "failedValidation";
	private static final String MESSAGE_WRONG_TYPE = "wrongUserType";
	/**
	 * Both set in init; loginAsMasterIdentity uses the listener helper, so init must run before
	 * handle.
	 */
	private ServletContext context = null;
	private AuthenticationListenerHelper authenticationListenerHelper = null;

	@SuppressWarnings("unchecked")
	@Override
	public void init(ApplicationConfig config) throws HandlerRuntimeException {
		LOG.debug("init");
		super.init(config);
		context = config.getServletContext();
		authenticationListenerHelper = new AuthenticationListenerHelper(context);
	}

	public Target handle(HandlerRequest request, HandlerResponse response)
			throws HandlerException, HandlerRuntimeException {
		LOG.log(Level.DEBUG, "handle");
		Target target = getTarget(request, "view");
		// With a signature parameter nothing is processed and the "view" target is returned.
		if (request.getParameter(PARAM_SIGNATURE) == null) {
			LOG.debug("not coming from a signed-link");
			try {
				Identity user = getUserIdentity(request);
				if (!isAlreadyActivated(user)) {
					String username = request.getParameter(PARAM_USERNAME);
					// A username parameter means the user is naming an existing account; without
					// it a new login is created from the new-username fields.
					if (username != null) {
						target = activateExistingRegistration(request, user,
								username);
					} else {
						target = createLogin(request, user);
					}
				} else {
					LOG.debug("user is already activated");
					target = getTarget(request, "error");
				}
			} catch (NoSuchIdentityException e) {
				LOG.debug(MESSAGE_ID_NOT_FOUND + ": " + e);
				setErrorMessage(request, MESSAGE_ID_NOT_FOUND);
			} catch (MismatchedIdentityTypeException e) {
				LOG.debug(MESSAGE_WRONG_TYPE + ": " + e);
				setErrorMessage(request, MESSAGE_WRONG_TYPE);
			} catch (EJBException e) {
				// An EJBException is reported as the chosen username already existing.
				// EJBException is a RuntimeException, so it has to be caught before the generic
				// handler below.
				LOG.debug(MESSAGE_USER_EXISTS + ": " + e);
				setErrorMessage(request, MESSAGE_USER_EXISTS);
			} catch (RuntimeException e) {
				// Any other runtime exception, including a failed cast in getUserIdentity, aborts
				// the request as HandlerException.
				LOG.error("Unexpected exception", e);
				throw new HandlerException(
						"Unexpected Exception during registration", e);
			}
		}
		LOG.debug("done");
		return target;
	}

	private Target createLogin(HandlerRequest request, Identity user)
			throws UnknownTargetException {
		// No existing username,
		String username = request.getParameter(PARAM_NEW_USERNAME);
		String password = request.getParameter(PARAM_NEW_PASSWORD);
		LOG.log(Level.DEBUG, MessageFormat.format("ID: {0}, username: {1}",
				user.getId(), username));
		// Keys "username" and "password" are the login properties passed through the delegate to
		// the bean's createLogin.
		Map<String, String> loginProperties = new HashMap<String, String>();
		loginProperties.put("username",
				username);
		loginProperties
				.put("password", password);
		RegistrationActivationDelegate delegate = getDelegate();
		ACSIdentity acsIdentity = delegate.createLogin(user, loginProperties);
		// The new username is used afterwards to pick the matching login from the returned
		// identity.
		loginAsMasterIdentity(request, user, delegate, acsIdentity, username);
		return getTarget(request, "success");
	}

	/**
	 * An identity counts as activated once it no longer has an autoRegistration property.
	 */
	private boolean isAlreadyActivated(Identity identity) {
		return identity
				.getProperty("autoRegistration") == null;
	}

	private Target activateExistingRegistration(HandlerRequest request,
			Identity user, String username)
			throws RegistrationActivationRuntimeException,
			NoSuchIdentityException, MismatchedIdentityTypeException,
			UnknownTargetException {
		// username exists and a password was provided
		String password = request.getParameter(PARAM_PASSWORD);
		LOG.log(Level.DEBUG, MessageFormat.format("ID: {0}, username: {1}",
				user.getId(), username));

		RegistrationActivationDelegate delegate = getDelegate();
		// A NoSuchIdentityException from this lookup ends in handle with the identityNotFound
		// message.
		Identity preExistingId = delegate.getIdentity(username, password);
		ACSIdentity masterIdentity = delegate.linkOrMergeIdentities(
				preExistingId, user);
		LOG.debug(masterIdentity.getId());
		loginAsMasterIdentity(request, user, delegate, masterIdentity, username);
		return getTarget(request, "success");
	}

	private void loginAsMasterIdentity(HandlerRequest request, Identity user,
			RegistrationActivationDelegate delegate,
			ACSIdentity masterIdentity, String username) {
		LOG.debug(MessageFormat.format(
				"loginAsMasterIdentity([request],{0},[delegate],{1},{2})",
				user, masterIdentity, username));
		try {
			AuthenticatedSubject subject = AuthenticatedSubject
					.getAuthenticatedSubject(request.getSession());
			ACSLogin login = getLogin(masterIdentity, username);
			// The subject is switched before the logged-in event fires, so listeners see the
			// master identity. A LoginException is only logged, and the caller still returns the
			// success target.
			delegate.switchLogin(user, masterIdentity, login, subject);
			// Fire authentication event
			authenticationListenerHelper.fireLoggedIn(request, subject);
			// Set last known identity context
			request.getSession().setAttribute(
					"LastLoggedInUserContext",
					login.getContext());
			LOG.debug("done loginAsMasterIdentity");
		} catch (LoginException e) {
			LOG.warn("Login error", e);
		}
	}

	private ACSLogin getLogin(ACSIdentity identity, String username) {
		LOG.debug(MessageFormat.format("getLogin({0},{1})", identity, username));
		@SuppressWarnings("unchecked")
		Set<ACSLogin> logins = identity.getLogins();
		LOG.log(Level.DEBUG, "logins = " + logins);
		ACSLogin switchToLogin = null;
		for (ACSLogin login : logins) {
			// Matching ignores case, so "Alice" selects a login stored as "alice"; null is
			// returned when no login matches.
			if (username.equalsIgnoreCase(login.getUsername())) {
				switchToLogin = login;
				break;
			}
		}
		return switchToLogin;
	}

	private void setErrorMessage(HandlerRequest request, String errorMessage) {
		request.setAttribute(ATTR_ERROR_MESSAGE, errorMessage);
	}

	protected String getViewId(HandlerRequest request) {
		return "view";
	}

	protected RegistrationActivationDelegate getDelegate() {
		LOG.debug("getDelegate");
		// A new delegate per call, so each request performs its own bean lookup on first use.
		return new RegistrationActivationDelegate();
	}

	protected Identity getUserIdentity(HandlerRequest request) {
		LOG.debug("getUserIdentity");
		AuthenticatedSubject subject = AuthenticatedSubject
				.getAuthenticatedSubject(request.getSession());
		// Assumes the subject's user principal is an Identity; anything else throws
		// ClassCastException.
		Identity user = (Identity) subject.getUserPrincipal();
		if (LOG.isDebugEnabled()) {
			LOG.debug(user);
		}
		return user;
	}
}
