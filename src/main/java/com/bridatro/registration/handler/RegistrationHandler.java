/*
 * Handles one registration request: it reads the registration type and user context from the
 * request, gets a delegate factory for them, and then deletes a login, updates an existing
 * identity, or registers a new user. After an update or a new registration it logs the subject in
 * again through JAAS. The new principal replaces or is added to an existing sign-in, and the
 * obsolete sign-in is then logged out. Results and errors go to request attributes, and the named
 * target "view" or "error" is returned. `context` and the listener helper are only set in `init`,
 * so `init` must run before `handle`.
 */
package com.bridatro.registration.handler;

import com.ingenta.acs.core.values.ACSIdentity;
import com.ingenta.acs.core.values.ACSLogin;
import com.ingenta.servlet.ApplicationConfig;
import com.ingenta.servlet.Handler;
import com.ingenta.servlet.HandlerException;
import com.ingenta.servlet.HandlerRequest;
import com.ingenta.servlet.HandlerResponse;
import com.ingenta.servlet.HandlerRuntimeException;
import com.ingenta.servlet.HandlerUtils;
import com.ingenta.servlet.Target;
import com.ingenta.servlet.TargetFactory;
import com.bridatro.authentication.acs.PrincipalFactory;
import com.bridatro.authentication.login.callback.LoginCallbackHandler;
import com.bridatro.authentication.login.callback.SignInCallbackHandler;
import com.bridatro.authentication.servlet.AuthenticationListenerHelper;
import com.bridatro.registration.RegistrationException;
import com.bridatro.registration.config.RegistrationConfigFactory;
import com.bridatro.registration.delegate.RegistrationDelegate;
import com.bridatro.registration.delegate.RegistrationDelegateFactory;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Identity;
import com.bridatro.user.Person;
import com.bridatro.user.SignIn;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Registers, updates or deletes users and signs them in again afterwards.
 */
public class RegistrationHandler implements Handler {
    /**
     * The name of the session attribute used to indicate that registration is in progress.
     */
    public static final String REGISTRATION_IN_PROGRESS
            = "com.bridatro.registration.handler.RegistrationInProgress";

    /**
     * Request attribute holding the short failure message; both catch blocks in `handle` set it.
     */
    public static final String ERR_MSG = "registrationErrorMessage";

    /**
     * Request attribute holding the full stack trace text built by `printStackTrace`, set next to
     * `ERR_MSG`.
     */
    public static final String ERR_RAW = "registrationRawErrorMessage";

    /**
     * Default name of the request parameter that selects the registration type; the constructor
     * copies it into `paramRegType`.
     */
    static final String DEF_REG_TYPE_PARAM = "registrationtype";

    private static final Logger LOG = Logger.getLogger(RegistrationHandler.class);

    /**
     * Handler-parameter key naming the JAAS configuration for the re-login after an update; when
     * present it overrides any configuration given in `userctx`.
     */
    private static final String POST_REG_JAAS_CFG = "jaas.postregistration.config";

    /**
     * Handler-parameter key; a value equal to "true", in any case, selects the delete path.
     */
    private static final String IS_DELETE = "isDelete";

    /**
     * Request parameter holding the user context, optionally followed by a comma and a JAAS
     * configuration name.
     */
    static final String USER_CTX = "userctx";

    /**
     * Request parameter naming an existing sign-in that the newly registered principal is merged
     * into.
     */
    private static final String SIGN_IN = "signinname";

    private static final String REG_TYPE_ATTR = "registrationType";

    private static final String REG_ID = "registrationId";

    /**
     * Name of the parameter read for the registration type; only the constructor assigns it.
     */
    private String paramRegType;

    private static final String REG_IDENTITY_MAP = "identityDetails";

    /**
     * The name of the request attribute set to "updated" after an update has been carried out.
     */
    protected static final String REG_UPDATE_STATUS = "registrationUpdateStatus";

    /**
     * Servlet context from `init`; the config factory and the target lookup need it, so it must be
     * set before `handle` runs.
     */
    protected ServletContext context = null;

    /**
     * Notifies listeners after each successful re-login; it is null until `init` creates it.
     */
    private AuthenticationListenerHelper authenticationListenerHelper;

    /**
     * Creates a new RegistrationHandler instance.
     */
    public RegistrationHandler() {
        paramRegType = DEF_REG_TYPE_PARAM;
        authenticationListenerHelper = null;
    }

    /**
     * @see com.ingenta.servlet.Handler#init(com.ingenta.servlet.ApplicationConfig)
     */
    public void init(final ApplicationConfig config) throws HandlerRuntimeException {
        context = config.getServletContext();
        authenticationListenerHelper = new AuthenticationListenerHelper(context);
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
        return this;
    }

    /**
     * @see com.ingenta.servlet.Handler#handle(com.ingenta.servlet.HandlerRequest, com.ingenta.servlet.HandlerResponse)
     */
    public Target handle(final HandlerRequest request, final HandlerResponse response)
            throws HandlerException, HandlerRuntimeException {
        LOG.log(Level.DEBUG, "handle");
        final HttpSession sess = request.getSession();
        // The in-progress flag is cleared at the start of every request, whatever the outcome.
        sess.removeAttribute(REGISTRATION_IN_PROGRESS);
        AuthenticatedSubject subject = AuthenticatedSubject.getAuthenticatedSubject(sess);
        final String regType;
        regType = request.getParameter(paramRegType);
        String target = null;
        RegistrationDelegate delegate = null;
        try {
            String userCtx = request.getParameter(USER_CTX);
            String jaasCfg = null;
            final String signInName = request.getParameter(SIGN_IN);
            // Example: "ctxA,jaasB" gives userCtx "ctxA" and jaasCfg "jaasB"; a value without a
            // comma leaves jaasCfg null.
            if ((userCtx != null) && (userCtx.indexOf(',') > -1)) {
                final String[] t = userCtx.split(",");
                userCtx = t[0];
                jaasCfg = t[1];
            }
            final RegistrationConfigFactory rcf = new RegistrationConfigFactory(context);
            final RegistrationDelegateFactory factory;
            // The factory is chosen by both the registration type and the context part of
            // `userctx`.
            factory = rcf.getRegistrationDelegateFactory(regType, userCtx);
            final Map handlerParams = HandlerUtils.getHandlerParameters(request);
            String isDelete = null;
            if (handlerParams != null) {
                isDelete = (String) handlerParams.get(IS_DELETE);
            }
            // The delete path runs only when handler parameters exist and contain `isDelete`; a
            // missing map or key falls through to register or update.
            if (isDelete != null && "true".equalsIgnoreCase((String) handlerParams.get(IS_DELETE))) {
                delegate = factory.createDelegateToDeleteLogin(request);
                // Deletes the login named by the "logintype" and "loginid" request parameters,
                // then echoes the login type back for the view.
                delegate.deleteLogin(request.getParameter("logintype"), request.getParameter("loginid"));
                request.setAttribute("logintype", request.getParameter("logintype"));
            } else {
                delegate = factory.createDelegate(request, true);
                final String currentId = request.getParameter("identityid");
                // The presence of an "identityid" parameter separates an update of an existing
                // user from a new registration.
                if (currentId != null) {
                    LOG.log(Level.INFO, "update");
                    delegate.updateUser();
                    final String stopACSReLogin = (String) request.getAttribute("noACSLoginPostUpdate");
                    // Re-login is skipped only when the "noACSLoginPostUpdate" attribute parses as
                    // true; null or any other string re-logs in.
                    if ((stopACSReLogin == null) || !Boolean.parseBoolean(stopACSReLogin)) {
                        final ACSIdentity identity = delegate.getRegisteredIdentity();
                        // The login is looked up by the login id of the matching principal already
                        // in the subject; with no match, the login passed on is null.
                        final Identity oldPrincipal = findIdentityInSubject(identity, subject);
                        final ACSLogin login = (oldPrincipal == null) ? null : delegate.getLogin(oldPrincipal.getLoginId());
                        LOG.log(Level.INFO, "handler params = " + handlerParams);
                        // The configured post-registration JAAS name takes precedence over one
                        // parsed from `userctx`.
                        if (handlerParams != null) {
                            final String s = (String) handlerParams.get(POST_REG_JAAS_CFG);
                            if (s != null) {
                                jaasCfg = s;
                            }
                        }
                        // re-log-in (replacing old identity)
                        login(subject, identity, login, jaasCfg, request);
                    }
                    // The status and login type are set whether or not the re-login ran.
                    request.setAttribute(REG_UPDATE_STATUS, "updated");
                    request.setAttribute("logintype", request.getParameter("logintype"));
                } else {
                    // The returned details map is exposed later as the `identityDetails`
                    // attribute.
                    final Map<String, Object> identityDetailsMap = delegate.registerUser();
                    // need registered identity and login for next step
                    final ACSIdentity identity = delegate.getRegisteredIdentity();
                    final ACSLogin login = delegate.getRegisteredLogin();
                    // The factory's username and password parameter names are used when no sign-in
                    // name is given and credentials must come from the request.
                    login(request, response, factory.getUsernameParameterName(), factory.getPasswordParameterName(),
                    subject, identity, login, jaasCfg, signInName);
                    // Records the context of this login in the session for later requests.
                    sess.setAttribute("LastLoggedInUserContext", userCtx);
                    request.setAttribute(REG_TYPE_ATTR, regType);
                    request.setAttribute(REG_ID, identity.getId());
                    request.setAttribute(REG_IDENTITY_MAP, identityDetailsMap);
                }
            }
            // "view" is reached only when no step above threw.
            target = "view";
        } catch (RegistrationException e) {
            LOG.log(Level.ERROR, "registration failed: ", e);
            // A null delegate means the failure came from factory lookup or delegate creation, so
            // the exception's own message is used; otherwise the cause's message is preferred when
            // there is one.
            if (delegate == null) {
                request.setAttribute(ERR_MSG, e.getMessage());
            } else {
                request.setAttribute(ERR_MSG, e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
            }
            String raw = printStackTrace(e);
            request.setAttribute(ERR_RAW, raw);
            target = "error";
        } catch (Exception e) {
            LOG.log(Level.ERROR, "registration failed: ", e);
            request.setAttribute(ERR_MSG, e.getMessage());
            String raw = printStackTrace(e);
            request.setAttribute(ERR_RAW, raw);
            target = "error";
        }
        // The target name is resolved per request with no extra parameters.
        return TargetFactory.getInstance(context).getTarget(request, null, target);
    }

    /**
     * Logs in after a new registration. With a sign-in name, the first incomplete Person in that
     * sign-in is replaced by the registered principal, or the principal is added when none is
     * incomplete. Without one, credentials are read from the request. The incomplete sign-in is
     * logged out only after the new login succeeds.
     */
    private void login(
            final HandlerRequest request, final HandlerResponse response,
            final String usernameParamName, final String passwordParamName,
            final AuthenticatedSubject subject, final ACSIdentity identity, final ACSLogin login,
            String jaasConfig, final String signInName)
            throws LoginException {
        LOG.log(Level.INFO, MessageFormat.format("login(...,{0},{1})", jaasConfig, signInName));
        SignIn signIn = null;
        Person toRegister = null;
        if (signInName != null) {
            signIn = subject.getSignIn(signInName);
            // the first incomplete person in the sign-in is the one being registered
            for (final Person p : signIn.getPrincipals(Person.class)) {
                if (!p.isComplete()) {
                    toRegister = p;
                    break;
                }
            }
        }
        LOG.log(Level.INFO, "sign-in: " + signIn);
        LOG.log(Level.INFO, "unregistered identity: " + toRegister);
        CallbackHandler cbHandler = null;
        if (signIn == null) {
            cbHandler = new LoginCallbackHandler(request, response, usernameParamName, passwordParamName);
        } else {
            LOG.log(Level.INFO, "building replacement identities following registration");
            // Built without roles, unlike the update path, which passes the login's roles.
            final Principal registered = PrincipalFactory.buildIdentity(login, null, identity);
            final Map<Principal, Principal> replacements = new HashMap<Principal, Principal>();
            final Set<Principal> additions = new HashSet<Principal>();
            if (toRegister == null) {
                additions.add(registered);
            } else {
                replacements.put(toRegister, registered);
            }
            cbHandler = new SignInCallbackHandler(signIn, replacements, additions);
        }
        // A `LoginException` here propagates to `handle`, so listeners are not fired and the
        // incomplete sign-in stays.
        subject.login(jaasConfig, cbHandler);
        authenticationListenerHelper.fireLoggedIn(request, subject);
        if (signInName != null) {
            LOG.log(Level.INFO, MessageFormat.format("logout of incomplete sign-in {0}", signInName));
            // Logging out after the new login means the incomplete sign-in is removed only once
            // its principals have been carried into the new one.
            subject.logout(signInName);
        }
    }

    /**
     * Replaces the existing Principal of the given identity with an updated one and logs out of the
     * obsolete sign-in.
     *
     * @param subject the authenticated subject holding the sign-ins
     * @param identity the ACSIdentity Principal object
     * @param login the login of the identity
     * @param jaasConfig the name of the JAAS login configuration to use
     * @param request the current request
     * @throws LoginException if the login fails
     */
    protected void login(final AuthenticatedSubject subject, final ACSIdentity identity, final ACSLogin login,
            final String jaasConfig, final HandlerRequest request)
            throws LoginException {
        LOG.log(Level.INFO, MessageFormat.format("login(updating {0})", identity));
        // find ID of corresponding existing identity
        final String id = identity.getId();
        SignIn signIn = null;
        Principal toUpdate = null;
        // Finds the first sign-in holding an Identity with the same id; the inner break leaves
        // only the inner loop, so the check below stops the outer one.
        for (final SignIn s : subject.getSignIns()) {
            for (final Principal p : s.getPrincipals()) {
                if ((p instanceof Identity) && id.equals(((Identity) p).getId())) {
                    signIn = s;
                    toUpdate = p;
                    break;
                }
            }
            if (signIn != null) {
                break;
            }
        }
        // With no match nothing is logged in and no exception is thrown, so the caller still
        // reports "updated".
        if (toUpdate == null) {
            LOG.log(Level.WARN, "could not find a Principal to update");
        } else {
            ((Identity) toUpdate).getLoginId();
            final Principal updated = PrincipalFactory.buildIdentity(
                    login, PrincipalFactory.getRoles(login), identity);
            final Map<Principal, Principal> replacements = new HashMap<Principal, Principal>();
            final Set<Principal> additions = new HashSet<Principal>();
            // Only a replacement is made; the additions set stays empty.
            replacements.put(toUpdate, updated);
            final CallbackHandler cbHandler = new SignInCallbackHandler(signIn, replacements, additions);
            LOG.log(Level.INFO, MessageFormat.format("signing in with JAAS config {0}", jaasConfig));
            subject.login(jaasConfig, cbHandler);
            authenticationListenerHelper.fireLoggedIn(request, subject);
            // The old sign-in is logged out by its id after the replacement login and the listener
            // notification.
            final String signInName = signIn.getId();
            LOG.log(Level.INFO, MessageFormat.format("logout of obsolete sign-in {0}", signInName));
            subject.logout(signInName);
        }
    }

    /**
     * Same search as in `login`: the labelled break leaves both loops at the first Identity whose
     * id matches, and the method returns null when none does.
     */
    private Identity findIdentityInSubject(final ACSIdentity acsIdentity,
            final AuthenticatedSubject subject) {
        final String id = acsIdentity.getId();
        Identity found = null;
        FIND_EXISTING_IDENTITY:
        for (final SignIn s : subject.getSignIns()) {
            for (final Principal p : s.getPrincipals()) {
                if ((p instanceof Identity) && id.equals(((Identity) p).getId())) {
                    found = (Identity) p;
                    break FIND_EXISTING_IDENTITY;
                }
            }
        }
        return found;
    }

    /**
     * Renders the full trace, including causes, into a String for the raw error attribute.
     */
    private String printStackTrace(final Throwable e) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

}
