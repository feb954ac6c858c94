package com.bridatro.authentication.handler;

import com.ingenta.servlet.ApplicationConfig;
import com.ingenta.servlet.Handler;
import com.ingenta.servlet.HandlerException;
import com.ingenta.servlet.HandlerRequest;
import com.ingenta.servlet.HandlerResponse;
import com.ingenta.servlet.HandlerRuntimeException;
import com.ingenta.servlet.HandlerUtils;
import com.ingenta.servlet.RedirectTarget;
import com.ingenta.servlet.Target;
import com.ingenta.servlet.TargetFactory;
import com.bridatro.accesscontrol.web.validator.ProfileValidator;
import com.bridatro.authentication.login.LoginModuleConstants;
import com.bridatro.authentication.login.callback.LoginCallbackHandler;
import com.bridatro.authentication.servlet.AuthenticationListenerHelper;
import com.bridatro.registration.handler.RegistrationHandler;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Identity;
import com.bridatro.user.IdentityType;
import com.bridatro.user.SignIn;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SignInHandler implements Handler, Cloneable {
	/**
	 * parameter giving user context to be used by login engine
	 */
	public final static String USER_CTX = "user.context";

	/**
	 * JAAS configuration to be used
	 */
	public final static String JAAS_CFG = "jaas.config";

	/**
	 * JAAS post registration configuration to be used
	 */
	public final static String POST_REG_JAAS_CFG = "jaas.postregistration.config";

	/**
	 * present application URL
	 */
	public final static String BASE_URL = "application.url";

	/**
	 * profile validator class
	 */
	public final static String VALIDATOR = "profile.validator";

	/**
	 * default value for JAAS config
	 */
	public final static String DEFAULT_JAAS_CFG = "acs";

	/**
	 * attribute used to hold unregistered user Principal
	 */
	public final static String SIGN_IN_UNREG_ID = "SignInHandler.unregisteredIdentity";

	/**
	 * attribute used to hold signIn name
	 */
	public final static String SIGN_IN_NAME = "SignInHandler.signInName";

	/**
	 * attribute used to hold registration context when user is directed to
	 * registration
	 */
	public final static String SIGN_IN_CTX = "SignInHandler.registrationContext";

	/**
	 * attribute used to hold JAAS config to be used in registration
	 */
	public final static String SIGN_IN_JAAS_CFG = "SignInHandler.registrationJaasConfig";

	/**
	 * Used when no "profile.validator" parameter is configured.
	 */
	@SuppressWarnings("unused")
	private static class DefaultProfileValidator implements ProfileValidator {
		@Override
		public boolean isComplete(Principal user, AuthenticatedSubject subject) {
			// Anything that is not a PERSON Identity counts as complete. A person counts as
			// complete only if it has an id and its "incomplete" property is absent or equals
			// "false" in any case. A key that is present with a null value counts as incomplete.
			if (!(user instanceof Identity)) {
				// not an Identity - treat as complete
				return true;
			}
			Identity i = (Identity) user;

			if (!IdentityType.PERSON.equals(i.getType())) {
				// not persondata - treat as complete
				return true;
			}

			return i.getId() != null
					&& (!i.getProperties().containsKey("incomplete") || "false"
							.equalsIgnoreCase(i.getProperty("incomplete")));
		}
	}

	private static final Logger LOG = Logger.getLogger(SignInHandler.class);

	protected static final String TARGET_PREFERENCE = "TargetPreference";

	protected static final String DEFAULT_TARGET_PREFERENCE = "PARAM:signInTarget,HEADER:Referer";

	/*
	 * Constants used to differentiate lookup locations for attributes that hold
	 * return URL info
	 */
	protected static final String PARAM = "PARAM";

	protected static final String HEADER = "HEADER";

	protected static final String ATTR = "ATTRIBUTE";

	protected static final String REFERER = "Referer";

	protected static final String SUFFIX_LOGIN_FLAG = "_loginFlag";

	private TargetFactory tf = null;

	private AuthenticationListenerHelper listenerHelper = null;

	private URL appBaseUrl = null;

	private ProfileValidator validator = new DefaultProfileValidator();

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new Error("clone not supported", e);
		}
	}

	public void setApplicationBaseUrl(URL url) {
		LOG.log(Level.DEBUG, MessageFormat.format("setApplicationBaseUrl({0})",
				url));
		this.appBaseUrl = url;
	}

	private String getRedirectUrl(String url) {
		try {
			URL u = new URL(url);
			String host = u.getHost();
			String path = u.getPath();
			if (this.appBaseUrl == null
					|| !host.equals(this.appBaseUrl.getHost())
					|| !path.startsWith(this.appBaseUrl.getPath())) {
				// don't use a non-local URL
				url = "/";
			}
		} catch (MalformedURLException e) {
			// not an absolute URL - keep it unless it is protocol-relative
			if (url.startsWith("//") || url.startsWith("/\\")) {
				url = "/";
			}
		}
		return url;
	}

	public void setProfileValidator(ProfileValidator validator) {
		LOG.log(Level.DEBUG, MessageFormat.format("setProfileValidator({0})",
				validator));
		this.validator = validator;
	}

	/**
	 * @see com.ingenta.servlet.Handler#init(com.ingenta.servlet.ApplicationConfig)
	 */
	public void init(ApplicationConfig config) throws HandlerRuntimeException {
		ServletContext sctx = config.getServletContext();
		this.tf = TargetFactory.getInstance(sctx);
		this.listenerHelper = new AuthenticationListenerHelper(sctx);
	}

	/**
	 * @see com.ingenta.servlet.Handler#dispose()
	 */
	public void dispose() {
		// no-op
	}

	/**
	 * @see com.ingenta.servlet.Handler#getInstance()
	 */
	public Handler getInstance() {
		// Each request gets its own copy, so the per-request configure calls write fields on the
		// copy.
		return (Handler) clone();
	}

	public Target handle(HandlerRequest request, HandlerResponse response)
			throws HandlerException, HandlerRuntimeException {
		LOG.log(Level.DEBUG, "handle");

		Target target;

		Map handlerParams = HandlerUtils.getHandlerParameters(request);
		String userContext = getParameter(handlerParams, USER_CTX, LoginModuleConstants.DEFAULT_USER_CTX);
		String jaasConfig = getParameter(handlerParams, JAAS_CFG,
				DEFAULT_JAAS_CFG);
		String postRegJaasConfig = getParameter(handlerParams,
				POST_REG_JAAS_CFG, null);

		String targetOrder = getParameter(handlerParams, TARGET_PREFERENCE,
				DEFAULT_TARGET_PREFERENCE);

		// The base URL is only set while still null, so the first value configured stays. The
		// validator is reset on every call.
		configureBaseUrl(handlerParams);
		configureProfileValidator(handlerParams);

		// Looked up before login so the error path can still hand it on as loginReturnUrl.
		String returnUrl = findPreferredReturnUrl(request, targetOrder);

		// Retrieve the login flag
		String loginFlag = getParameter(handlerParams, userContext
				+ SUFFIX_LOGIN_FLAG, null);

		LOG.log(Level.DEBUG, MessageFormat.format(
				"user context: {0}  JAAS config: {1}", userContext, jaasConfig));

		HttpSession sess = request.getSession();
		CallbackHandler cbh = new LoginCallbackHandler(request, response);

		// obtain AuthenticatedSubject
		AuthenticatedSubject subject = AuthenticatedSubject
				.getAuthenticatedSubject(sess);
		if (subject == null) {
			throw new HandlerRuntimeException(this,
					"No AuthenticatedSubject in session!");
		}

		try {
			// try to log user in
			String nextOutcome = "login";
			SignIn signIn = subject.login(jaasConfig, cbh);

			// keep the login flag in the session when it is set
			if (null != loginFlag && !loginFlag.isEmpty()
					&& Boolean.parseBoolean(loginFlag))
				sess.setAttribute(userContext + SUFFIX_LOGIN_FLAG, loginFlag);

			// generate notification event
			listenerHelper.fireLoggedIn(request, subject);

			// logged-in user
			Principal user = signIn.getUserPrincipal();

			sess.setAttribute("LastLoggedInUserContext", userContext);

			// if user profile not complete, set up for redirect to
			// registration;
			// if registration not in progress
			if (!validator.isComplete(user, subject)) {
				LOG.log(Level.INFO,
						"login with incomplete profile - directing to registration");
				LOG.log(Level.INFO,
						"properties: " + ((Identity) user).getProperties());

				// user profile not complete
				// direct to registration
				returnUrl = null;
				if (Boolean.TRUE
						.equals(sess
								.getAttribute(RegistrationHandler.REGISTRATION_IN_PROGRESS))) {
					// don't loop back through registration!
					nextOutcome = "next";
				} else {
					// transfer info to registration handler and direct
					// to registration handler
					request.setAttribute(SIGN_IN_UNREG_ID, user);
					request.setAttribute(SIGN_IN_CTX, userContext);
					request.setAttribute(SIGN_IN_NAME, signIn.getId());
					request.setAttribute(SIGN_IN_JAAS_CFG, postRegJaasConfig);

					nextOutcome = "register";
				}
			}

			if (returnUrl == null) {
				target = tf.getTarget(request, null, nextOutcome);
			} else {
				// Every redirect passes through getRedirectUrl.
				target = RedirectTarget.create(getRedirectUrl(returnUrl));
			}
		} catch (LoginException e) {
			LOG.log(Level.ERROR, "exception in login", e);
			// Error params are {"authentication", message}, where message is the lowercased
			// loginMessage attribute or "error" when absent.
			String message = (String) request.getAttribute(LoginModuleConstants.LOGIN_ERROR_ATTRIBUTE);
			Object[] params = new Object[] { "authentication",
					(message != null ? message.toLowerCase() : "error") };
			request.setAttribute(LoginModuleConstants.LOGIN_ERROR_RETURN_URL_ATTRIBUTE, returnUrl);
			target = tf.getTarget(request, null, "error", params);
		}

		return target;
	}

	/**
	 * retrieve handler initialisation parameter if present, or default
	 * 
	 * @param params
	 *            initialisation parameter map
	 * @param keyName
	 *            parameter key
	 * @param defaultValue
	 *            default value to use when key is missing
	 * @return parameter value, or default
	 */
	protected String getParameter(Map params, String keyName,
			String defaultValue) {
		// A null map or a missing key yields the default.
		String value = defaultValue;
		if (params != null) {
			String s = (String) params.get(keyName);
			if (s != null)
				value = s;
		}
		return value;
	}

	private void configureBaseUrl(Map params) {
		if (this.appBaseUrl == null) {
			String s = getParameter(params, BASE_URL, null);
			if (s != null && !s.isEmpty()) {
				try {
					setApplicationBaseUrl(new URL(s));
				} catch (MalformedURLException e) {
					LOG.log(Level.WARN, MessageFormat.format(
							"application base URL [{0}] is malformed", s));
				}
			}
		}
	}

	private void configureProfileValidator(Map params) {
		// The class needs a public no-argument constructor. Any failure is rethrown and aborts the
		// request. An absent or empty value installs a new default, replacing any validator set
		// through setProfileValidator.
		String s = getParameter(params, VALIDATOR, null);
		if (s != null && !s.isEmpty()) {
			try {
				Class cl = Class.forName(s);
				ProfileValidator v = (ProfileValidator) cl.newInstance();
				setProfileValidator(v);
			} catch (Exception e) {
				LOG.log(Level.ERROR, "unable to configure profile validator", e);
				throw new RuntimeException(
						"unable to configure profile validator", e);
			}
		} else {
			// no class specified: use default
			setProfileValidator(new DefaultProfileValidator());
		}
	}

	/**
	 * Retrieve the "where did you want to go?" URL for this user triggered this
	 * attempt to sign in.
	 * 
	 * @param request
	 *            current request
	 * @param targetOrder
	 *            comma separated list of LOCATION:name entries to check
	 * @return first non-blank URL found, or null
	 */
	protected String findPreferredReturnUrl(HandlerRequest request,
			String targetOrder) {
		if (targetOrder == null)
			return null;

		String target = null;
		String loc = null;
		String value = null;

		/*
		 * check each configured location in order
		 */
		String[] options = targetOrder.split(",");
		for (String opt : options) {
			int i = opt.indexOf(':');
			if (i > -1) {
				loc = opt.substring(0, i);
			} else if (REFERER.equalsIgnoreCase(opt)) {
				loc = HEADER;
			} else {
				loc = PARAM;
			}

			// With no colon, i is -1, so this takes the whole entry.
			value = opt.substring(i + 1);

			if (HEADER.equals(loc)) {
				target = request.getHeader(value);
			} else if (ATTR.equals(loc)) {
				target = (String) request.getAttribute(value);
			} else {
				target = request.getParameter(value);
			}

			if (target != null && target.trim().isEmpty()) {
				target = null;
			}

			if (target != null) {
				break;
			}
		}

		if (LOG.isDebugEnabled()) {
			if (target == null) {
				LOG.log(Level.DEBUG, "No return URL found");
			} else {
				LOG.log(Level.DEBUG, MessageFormat.format(
						"Using return URL from [{0}:{1}]: {2}", loc, value,
						target));
			}
		}

		return target;
	}
}
