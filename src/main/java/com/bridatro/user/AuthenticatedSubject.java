package com.bridatro.user;

import java.io.Serializable;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.ingenta.util.ServiceLocator;

/**
 * <p>The user of an HTTP session, as authenticated through JAAS. It wraps one
 * {@link Subject}, which every login of the session reuses, so the Subject collects the
 * principals and {@link SignIn sign-ins} of all of them. One sign-in is the active one; its user
 * principal is the user of the session.</p>
 *
 * <p>The object lives in the session attribute {@value #SESSION_ATTRIBUTE}. Subclasses decide how
 * the user principal and the roles are read from the Subject, and how sign-ins are logged in and
 * out; this class keeps a view of the Subject that {@link #refresh()} rebuilds after every change.</p>
 *
 * @instantiation {@link #init(ServletContext, ServiceLocator)} once when the web application
 * starts; an instance of a subclass for each session.
 */
public abstract class AuthenticatedSubject implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final Logger LOG = Logger.getLogger(AuthenticatedSubject.class);

    /** Name of the session attribute holding the AuthenticatedSubject of a session. */
    public static final String SESSION_ATTRIBUTE = "user.AuthenticatedSubject";

    /** Context parameter naming the JAAS configuration of a guest login. */
    private static final String GUEST_JAAS_CONFIG = "com.bridatro.authentication.login.GuestJaasConfig";

    private static final Comparator<SignIn> BY_TIME = new Comparator<SignIn>()
        {
            @Override
            public int compare(SignIn a, SignIn b)
            {
                return Long.compare(a.getTime(), b.getTime());
            }
        };

    /** The servlet context given to init. */
    private static ServletContext servletContext = null;

    /** Id of the identity that the request served by the current thread is audited under. */
    private static final ThreadLocal<String> AUDIT_IDENTITY = new ThreadLocal<String>();

    private final Subject subject;

    // view of the subject, rebuilt by refresh()
    private Principal user = null;
    private Map<Role, Set<Principal>> roles = Collections.emptyMap();
    private List<SignIn> signIns = Collections.emptyList();
    private SignIn active = null;

    /**
     * <p>Initialise the class for the web application; called before any request is served.</p>
     *
     * @param ctx the servlet context of the web application.
     * @param loc the service locator of the web application; not needed here, the callers look
     * their services up themselves.
     */
    public static void init(ServletContext ctx, ServiceLocator loc)
    {
        LOG.log(Level.DEBUG, "init");
        servletContext = ctx;
    }

    /**
     * <p>Get the AuthenticatedSubject of a session.</p>
     *
     * @param session the session; may be null.
     * @return the AuthenticatedSubject held in the session attribute {@value #SESSION_ATTRIBUTE},
     * or null if there is none.
     */
    public static AuthenticatedSubject getAuthenticatedSubject(HttpSession session)
    {
        if (session == null) {
            return null;
        }
        return (AuthenticatedSubject) session.getAttribute(SESSION_ATTRIBUTE);
    }

    /**
     * <p>Get the Spring root application context of the web application.</p>
     *
     * @return the application context of the servlet context given to init, or null before init
     * or when there is none.
     */
    public static WebApplicationContext getApplicationContext()
    {
        if (servletContext == null) {
            return null;
        }
        return WebApplicationContextUtils.getWebApplicationContext(servletContext);
    }

    /**
     * <p>Set the id of the identity under which the request served by the current thread is
     * audited.</p>
     *
     * @param id the identity id; null clears it.
     */
    public static void setAuditIdentity(String id)
    {
        if (id == null) {
            AUDIT_IDENTITY.remove();
        } else {
            AUDIT_IDENTITY.set(id);
        }
    }

    /**
     * <p>Get the first principal of a type with a name.</p>
     *
     * @param principals the principals to search.
     * @param name the name of the principal.
     * @param type the class of the principal.
     * @return the first principal of the type with the name, or null.
     */
    protected static <T extends Principal> T findGroup(Collection<? extends Principal> principals, String name,
            Class<T> type)
    {
        for (Principal p : principals) {
            if (type.isInstance(p) && name.equals(p.getName())) {
                return type.cast(p);
            }
        }
        return null;
    }

    /**
     * <p>Construct an AuthenticatedSubject over a new, empty Subject.</p>
     */
    public AuthenticatedSubject()
    {
        this(new Subject());
    }

    /**
     * <p>Construct an AuthenticatedSubject over the supplied Subject.</p>
     *
     * @param subject the Subject.
     */
    public AuthenticatedSubject(Subject subject)
    {
        this.subject = subject;
    }

    /**
     * <p>Log in a new {@link SignIn} with a JAAS configuration.</p>
     *
     * @param configuration the name of the JAAS configuration.
     * @param cbHandler the CallbackHandler answering the login modules.
     * @return the active SignIn after the login, or null.
     * @throws LoginException if the login failed.
     */
    public abstract SignIn login(String configuration, CallbackHandler cbHandler) throws LoginException;

    /**
     * <p>Make a {@link SignIn} the active one.</p>
     *
     * @param signInId the id of the SignIn.
     */
    public abstract void setActiveSignIn(String signInId);

    /**
     * <p>Log out a {@link SignIn}.</p>
     *
     * @param signInId the id of the SignIn.
     */
    public abstract void logout(String signInId);

    /**
     * <p>Log out a {@link SignIn} using a CallbackHandler.</p>
     *
     * @param signInId the id of the SignIn.
     * @param cbHandler the CallbackHandler for the logout.
     */
    public abstract void logout(String signInId, CallbackHandler cbHandler);

    /**
     * <p>Read the user principal from a Subject.</p>
     *
     * @param subject the Subject.
     * @return the user principal, or null if nobody is signed in.
     */
    protected abstract Principal getUserPrincipal(Subject subject);

    /**
     * <p>Read the roles from a Subject.</p>
     *
     * @param subject the Subject.
     * @return the principals playing each role.
     */
    protected abstract Map<Role, Set<Principal>> getRoles(Subject subject);

    /**
     * <p>Create a LoginContext for a JAAS configuration over the Subject of this object.</p>
     *
     * @param configuration the name of the JAAS configuration.
     * @param cbHandler the CallbackHandler answering the login modules.
     * @return the LoginContext.
     * @throws LoginException if the configuration cannot be found.
     */
    protected LoginContext createLoginContext(String configuration, CallbackHandler cbHandler)
        throws LoginException
    {
        return new LoginContext(configuration, subject, cbHandler);
    }

    /**
     * <p>Rebuild the view of the Subject: the user principal, the roles, the sign-ins in order of
     * their time, and the active sign-in, which is the latest sign-in of the user principal.</p>
     */
    protected synchronized void refresh()
    {
        LOG.log(Level.DEBUG, "refresh");
        user = getUserPrincipal(subject);
        roles = getRoles(subject);

        List<SignIn> list = new ArrayList<SignIn>(subject.getPublicCredentials(SignIn.class));
        Collections.sort(list, BY_TIME);
        signIns = list;

        active = null;
        if (user != null) {
            for (SignIn s : list) {
                if (user.equals(s.getUserPrincipal())) {
                    active = s;
                }
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, MessageFormat.format("user {0}, {1} sign-in(s), roles {2}",
                user == null ? null : user.getName(), list.size(), roles.keySet()));
        }
    }

    /**
     * <p>Remove a {@link SignIn} from the Subject without logging out its modules, together with
     * those of its principals that no remaining sign-in holds.</p>
     *
     * @param signIn the SignIn to remove.
     */
    protected void removeSignIn(SignIn signIn)
    {
        LOG.log(Level.DEBUG, MessageFormat.format("removeSignIn({0})", signIn.getId()));
        subject.getPublicCredentials().remove(signIn);

        Set<Principal> unused = new HashSet<Principal>(signIn.getPrincipals());
        for (SignIn s : subject.getPublicCredentials(SignIn.class)) {
            unused.removeAll(s.getPrincipals());
        }
        subject.getPrincipals().removeAll(unused);
    }

    /**
     * <p>Get the JAAS configuration of a guest login.</p>
     *
     * @return the context parameter {@value #GUEST_JAAS_CONFIG}, or null if it is not set.
     */
    protected String getGuestConfig()
    {
        String config = null;
        if (servletContext != null) {
            config = servletContext.getInitParameter(GUEST_JAAS_CONFIG);
            if (config != null && config.isEmpty()) {
                config = null;
            }
        }
        return config;
    }

    /**
     * @return the user principal of the active sign-in, or null if nobody is signed in.
     */
    public Principal getUserPrincipal()
    {
        return user;
    }

    /**
     * @return the active {@link SignIn}, or null.
     */
    public SignIn getActiveSignIn()
    {
        return active;
    }

    /**
     * @param signInId the id of a SignIn; may be null.
     * @return the SignIn with the id, or null.
     */
    public SignIn getSignIn(String signInId)
    {
        if (signInId != null) {
            for (SignIn s : signIns) {
                if (signInId.equals(s.getId())) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * @return a copy of the sign-ins, in order of their time.
     */
    public SignIn[] getSignIns()
    {
        return signIns.toArray(new SignIn[signIns.size()]);
    }

    /**
     * @return all principals of the Subject, the groups included, read-only.
     */
    public Set<Principal> getPrincipals()
    {
        return Collections.unmodifiableSet(subject.getPrincipals());
    }

    /**
     * @return a copy of the Identities of all sign-ins.
     */
    public Set<Identity> getIdentities()
    {
        return new HashSet<Identity>(subject.getPrincipals(Identity.class));
    }

    /**
     * @param role a Role.
     * @return true if some principal of the Subject plays the role.
     */
    public boolean isUserInRole(Role role)
    {
        Set<Principal> players = roles.get(role);
        return players != null && !players.isEmpty();
    }

    /**
     * @param role the name of a Role.
     * @return true if some principal of the Subject plays the role; false for an unknown name.
     */
    public boolean isUserInRole(String role)
    {
        try {
            return isUserInRole(Role.roleValue(role));
        } catch (IllegalArgumentException e) {
            LOG.log(Level.WARN, MessageFormat.format("unknown role {0}", role));
            return false;
        }
    }

    /**
     * @param role a Role.
     * @param principal a principal of the Subject.
     * @return true if the principal plays the role.
     */
    public boolean isUserInRole(Role role, Principal principal)
    {
        Set<Principal> players = roles.get(role);
        return players != null && players.contains(principal);
    }

    /**
     * @param principal a user principal.
     * @param feature a feature.
     * @return true if a sign-in of the principal offers the feature.
     */
    public boolean hasFeature(Principal principal, AuthenticationFeature feature)
    {
        for (SignIn s : signIns) {
            if (s.getUserPrincipal() != null && s.getUserPrincipal().equals(principal) && s.hasFeature(feature)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString()
    {
        return MessageFormat.format("{0}: user={1}, signIns={2}", getClass().getSimpleName(),
            user == null ? null : user.getName(), signIns.size());
    }
}
