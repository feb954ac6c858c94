/*
 * Drives DefaultAuthenticatedSubject through real JAAS logins. setUp builds a Spring context
 * holding a StoreIdentityService bean. It gives that context to AuthenticatedSubject.init through
 * a Jetty servlet context whose init parameter names the guest entry. It then installs a
 * process-wide JAAS Configuration with two stacks, guest and password, each running AcsLoginModule
 * then RolesLoginModule. Each test builds its own subject and logs in through these stacks, using
 * a callback handler that supplies names, passwords and the Spring context. tearDown restores the
 * earlier Configuration and clears AuthenticatedSubject's context. The last two tests call
 * AcsLoginModule and PostRegistrationLoginModule directly.
 */
package com.bridatro.authentication.login.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginException;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

import com.bridatro.accesscontrol.jaas.ApplicationContextCallback;
import com.bridatro.accesscontrol.jaas.acs.PrincipalFactory;
import com.bridatro.acs.api.IdentityService;
import com.bridatro.authentication.acs.AuthenticationMethod;
import com.bridatro.authentication.link.AuthenticatedLinkGenerator;
import com.bridatro.authentication.login.AcsLoginModule;
import com.bridatro.authentication.login.PostRegistrationLoginModule;
import com.bridatro.authentication.login.RolesLoginModule;
import com.bridatro.authentication.login.callback.IPAddressCallback;
import com.bridatro.authentication.login.callback.SignInCallback;
import com.bridatro.authentication.login.callback.SignedLinkCallback;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Identity;
import com.bridatro.user.Role;
import com.bridatro.user.SignIn;

import stubs.acs.StoreIdentityService;

/**
 * The rules DefaultAuthenticatedSubject rests on, with the project's login modules (legacy
 * AcsLoginModule against the seeded ACS store, then RolesLoginModule) behind a JAAS configuration.
 */
public class DefaultAuthenticatedSubjectTest {

    /**
     * These are the keys of the JAAS entries registered in setUp. GUEST is also set as the
     * GuestJaasConfig init parameter before AuthenticatedSubject.init is called.
     */
    private static final String GUEST = "DefaultAuthenticatedSubjectTest.guest";
    private static final String PASSWORD = "DefaultAuthenticatedSubjectTest.password";

    /**
     * Holds the JVM-wide JAAS Configuration that was in place before setUp, and is restored in
     * tearDown. It is null if reading that configuration threw.
     */
    private static Configuration previous;

    @BeforeClass
    public static void setUp() {
        GenericWebApplicationContext spring = new GenericWebApplicationContext();
        // Registers StoreIdentityService as the IdentityService bean. refresh must follow the
        // registration before the context is used.
        spring.registerBean("accesscontrol.acs.identityService", IdentityService.class, StoreIdentityService::new);
        spring.refresh();
        ContextHandler web = new ContextHandler();
        web.setInitParameter("com.bridatro.authentication.login.GuestJaasConfig", GUEST);
        // Stores the Spring context under the standard root web application context attribute, so
        // it can be reached from the servlet context handed to AuthenticatedSubject.init.
        web.getServletContext().setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, spring);
        AuthenticatedSubject.init(web.getServletContext(), null);

        final Map<String, AppConfigurationEntry[]> entries = new HashMap<String, AppConfigurationEntry[]>();
        entries.put(GUEST, stack("authenticateByGuest"));
        entries.put(PASSWORD, stack("authenticateByName", "authenticateByPassword"));
        // Configuration.getConfiguration throws SecurityException when the default configuration
        // cannot be obtained. In that case null is kept and later passed back to setConfiguration.
        try {
            previous = Configuration.getConfiguration();
        } catch (SecurityException e) {
            previous = null;
        }
        // Any other application name gets null, which JAAS treats as having no entry for that
        // name.
        Configuration.setConfiguration(new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return entries.get(name);
            }
        });
    }

    @AfterClass
    public static void tearDown() {
        Configuration.setConfiguration(previous);
        AuthenticatedSubject.init(null, null);
    }

    /**
     * Each stack has two REQUIRED modules, so the whole login fails if either one fails. Each name
     * given is set to "true" as an AcsLoginModule option; for example,
     * stack("authenticateByGuest") enables only that ACS method. RolesLoginModule gets no options.
     */
    private static AppConfigurationEntry[] stack(String... acsOptions) {
        Map<String, String> options = new HashMap<String, String>();
        for (String o : acsOptions) {
            options.put(o, "true");
        }
        return new AppConfigurationEntry[] {
            new AppConfigurationEntry(AcsLoginModule.class.getName(), LoginModuleControlFlag.REQUIRED, options),
            new AppConfigurationEntry(RolesLoginModule.class.getName(), LoginModuleControlFlag.REQUIRED,
                Collections.<String, String>emptyMap()) };
    }

    /** Answers the name and password (when given) and the Spring context; ignores the rest. */
    private static CallbackHandler handler(final String name, final String password) {
        return new CallbackHandler() {
            @Override
            public void handle(Callback[] callbacks) {
                // Other callback types are left unanswered. A null name falls back to the
                // callback's default name. A null password throws on toCharArray, so handler(null,
                // null) suits only stacks that ask for no password.
                for (Callback cb : callbacks) {
                    if (cb instanceof NameCallback) {
                        ((NameCallback) cb).setName(name != null ? name : ((NameCallback) cb).getDefaultName());
                    } else if (cb instanceof PasswordCallback) {
                        ((PasswordCallback) cb).setPassword(password.toCharArray());
                    } else if (cb instanceof ApplicationContextCallback) {
                        ((ApplicationContextCallback) cb).setApplicationContext(
                            AuthenticatedSubject.getApplicationContext());
                    }
                }
            }
        };
    }

    private static SignIn guest(AuthenticatedSubject subject) throws LoginException {
        return subject.login(GUEST, handler(null, null));
    }

    /**
     * Each successful call adds one sign-in to the subject. A rejected name or password surfaces
     * as a LoginException.
     */
    private static SignIn signIn(AuthenticatedSubject subject, String name, String password) throws LoginException {
        return subject.login(PASSWORD, handler(name, password));
    }

    /** Logs the legacy module in with the options (name, value, ...) and returns the ids it found. */
    private static Set<String> acsLogin(AcsLoginModule module, CallbackHandler handler, String... options)
            throws LoginException {
        // The module reports its results through the shared state map: after login,
        // "AllPrincipals" holds Identity principals, whose ids are collected here in sorted order.
        // Options come in name, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException. A new Subject is given each time, but the module object
        // may be reused.
        Map<String, Object> state = new HashMap<String, Object>();
        Map<String, String> opts = new HashMap<String, String>();
        for (int i = 0; i < options.length; i += 2) {
            opts.put(options[i], options[i + 1]);
        }
        module.initialize(new Subject(), handler, state, opts);
        module.login();
        Set<String> ids = new TreeSet<String>();
        for (Object p : (Set<?>) state.get("AllPrincipals")) {
            ids.add(((Identity) p).getId());
        }
        return ids;
    }

    /**
     * Throws ClassCastException if the user principal is not an Identity, and NullPointerException
     * before any login.
     */
    private static String userId(AuthenticatedSubject subject) {
        return ((Identity) subject.getUserPrincipal()).getId();
    }

    /**
     * Returns the first member of the principal group named CallerPrincipal, or null if the
     * subject has no such group.
     */
    private static Principal callerPrincipal(AuthenticatedSubject subject) {
        for (Principal p : subject.getPrincipals()) {
            if (p instanceof Group && "CallerPrincipal".equals(p.getName())) {
                return ((Group) p).members().nextElement();
            }
        }
        return null;
    }

    @Test
    public void theLatestLoginIsTheActiveSignInAndItsUserTheCallerPrincipal() throws LoginException {
        DefaultAuthenticatedSubject subject = new DefaultAuthenticatedSubject();
        // A new subject has no sign-in, so it has no user principal until the first login.
        assertEquals(null, subject.getUserPrincipal());

        SignIn guest = guest(subject);
        assertSame(guest, subject.getActiveSignIn());
        assertSame(GuestImpl.getInstance(), subject.getUserPrincipal());

        SignIn pat = signIn(subject, "pat", "pat-secret");
        assertSame(pat, subject.getActiveSignIn());
        assertEquals("pat", userId(subject));
        assertEquals(pat.getUserPrincipal(), callerPrincipal(subject));
        // The guest and pat logins give two sign-ins, with one identity each.
        assertEquals(2, subject.getSignIns().length);
        assertEquals(2, subject.getIdentities().size());

        // a failed login leaves the sign-ins as they were
        try {
            // The wrong password fails the REQUIRED ACS module, so no sign-in is added and pat
            // stays active.
            signIn(subject, "useradmin", "wrong");
            fail("a wrong password must fail the login");
        } catch (LoginException expected) {
        }
        assertSame(pat, subject.getActiveSignIn());
        assertEquals(2, subject.getSignIns().length);
    }

    @Test
    public void rolesAreReadFromTheRolesGroup() throws LoginException {
        DefaultAuthenticatedSubject subject = new DefaultAuthenticatedSubject();
        guest(subject);
        // Role checks without a principal follow the active sign-in's user.
        assertTrue(subject.isUserInRole(Role.Guest));
        assertFalse(subject.isUserInRole(Role.Personal));

        // a person displaces the Guest role
        Principal pat = signIn(subject, "pat", "pat-secret").getUserPrincipal();
        assertTrue(subject.isUserInRole(Role.Personal));
        // A role is also found by its lower-case name, and an unknown name returns false instead
        // of throwing.
        assertTrue(subject.isUserInRole("personal"));
        assertTrue(subject.isUserInRole(Role.Personal, pat));
        assertFalse(subject.isUserInRole(Role.Guest));
        assertFalse(subject.isUserInRole(Role.Personal, GuestImpl.getInstance()));
        assertFalse(subject.isUserInRole("NoSuchRole"));

        // a login role belongs to the identity signed in with it
        Principal uni = signIn(subject, "uniadmin", "uni-secret").getUserPrincipal();
        // After uniadmin signs in, Administrator and Institutional hold only for uni's principal.
        // Pat keeps Personal and gains no Administrator.
        assertTrue(subject.isUserInRole(Role.Administrator, uni));
        assertTrue(subject.isUserInRole(Role.Institutional, uni));
        assertFalse(subject.isUserInRole(Role.Administrator, pat));
        assertTrue(subject.isUserInRole(Role.Personal, pat));
    }

    @Test
    public void logoutFallsBackToAGuestSignIn() throws LoginException {
        // the remaining guest sign-in becomes active again
        DefaultAuthenticatedSubject subject = new DefaultAuthenticatedSubject();
        SignIn guest = guest(subject);
        // Logging out pat, the active sign-in, makes the earlier guest sign-in active again with
        // Guest-only roles.
        subject.logout(signIn(subject, "pat", "pat-secret").getId());
        assertSame(guest, subject.getActiveSignIn());
        assertSame(GuestImpl.getInstance(), subject.getUserPrincipal());
        assertEquals(1, subject.getSignIns().length);
        assertTrue(subject.isUserInRole(Role.Guest));
        assertFalse(subject.isUserInRole(Role.Personal));

        // signing the guest out signs a guest in afresh
        subject.logout(guest.getId());
        // Logging out the only sign-in never leaves the subject empty. A new guest SignIn replaces
        // it, still using the shared GuestImpl principal.
        assertNotSame(guest, subject.getActiveSignIn());
        assertSame(GuestImpl.getInstance(), subject.getUserPrincipal());
        assertEquals(1, subject.getSignIns().length);
        assertTrue(subject.isUserInRole(Role.Guest));
    }

    @Test
    public void setActiveSignInSwitchesTheUserAndRejectsAnUnknownId() throws LoginException {
        DefaultAuthenticatedSubject subject = new DefaultAuthenticatedSubject();
        SignIn pat = signIn(subject, "pat", "pat-secret");
        // There are three password sign-ins and no guest one. The last, uni, is active.
        SignIn admin = signIn(subject, "useradmin", "admin-secret");
        SignIn uni = signIn(subject, "uniadmin", "uni-secret");
        assertSame(uni, subject.getActiveSignIn());

        subject.setActiveSignIn(pat.getId());
        assertSame(pat, subject.getActiveSignIn());
        assertEquals("pat", userId(subject));
        assertEquals(pat.getUserPrincipal(), callerPrincipal(subject));

        try {
            subject.setActiveSignIn("no-such-sign-in");
            fail("an unknown sign-in id must be rejected");
        } catch (IllegalArgumentException expected) {
        }
        // The rejected id left the active sign-in unchanged.
        assertSame(pat, subject.getActiveSignIn());

        // signing out the active sign-in returns to the one active before it
        subject.setActiveSignIn(admin.getId());
        subject.logout(admin.getId());
        // admin was made active after pat, so logging admin out returns to pat, not to uni, the
        // most recent login still held.
        assertSame(pat, subject.getActiveSignIn());
        assertEquals("pat", userId(subject));
    }

    @Test
    public void theLegacyAcsModuleOffersTheDefaultNameAndKeepsNothingOfAnEarlierLogin() throws Exception {
        // With a null name the handler takes the callback's default name, and that default comes
        // out as pat when defaultName is pat.
        assertEquals(Collections.singleton("pat"), acsLogin(new AcsLoginModule(), handler(null, "pat-secret"),
            "authenticateByName", "true", "authenticateByPassword", "true", "defaultName", "pat"));

        // the same module signs in by a signed link, then gets a request without one
        final String[] link = new AuthenticatedLinkGenerator().generatelink(PrincipalFactory.buildApplicationIdentity(
            new StoreIdentityService().getIdentity("newcust")), "/status.jsp").getAsString().split("[?&=]");
        // The link is split at ?, & and =, so indices 2, 4, 6 and 8 hold the first four query
        // values. These are read as originator, identity, timestamp and signature, which depends
        // on the generator's parameter order.
        final CallbackHandler plain = handler(null, null);
        CallbackHandler signed = cbs -> {
            plain.handle(cbs);
            for (Callback cb : cbs) {
                if (cb instanceof SignedLinkCallback) {
                    SignedLinkCallback s = (SignedLinkCallback) cb;
                    s.setURI(link[0]);
                    s.setOriginator(link[2]);
                    s.setIdentity(link[4]);
                    s.setTimestamp(link[6]);
                    s.setSignature(link[8]);
                }
            }
        };
        AcsLoginModule module = new AcsLoginModule();
        // The same module instance first finds newcust from the signed link. The next login, with
        // no link answered, finds nothing, so no result carries over.
        assertEquals(Collections.singleton("newcust"), acsLogin(module, signed, "authenticateBySignedLink", "true"));
        assertEquals(Collections.emptySet(), acsLogin(module, plain, "authenticateBySignedLink", "true"));

        // and by IP address, then without one: the IP address method is no longer reported
        var byIp = new AcsLoginModule() {
            Set<AuthenticationMethod> methods() {
                return getAcsAuthenticationController().getAuthenticationMethods();
            }
        };
        CallbackHandler local = cbs -> {
            plain.handle(cbs);
            for (Callback cb : cbs) {
                if (cb instanceof IPAddressCallback) {
                    ((IPAddressCallback) cb).setInetAddress(InetAddress.getByName("127.0.0.1"));
                }
            }
        };
        // The loopback address leads to uni. After a login without an address, the controller no
        // longer reports IpAddress.
        assertEquals(Collections.singleton("uni"), acsLogin(byIp, local, "authenticateByIP", "true"));
        assertEquals(Collections.singleton(AuthenticationMethod.IpAddress), byIp.methods());
        acsLogin(byIp, plain, "authenticateByIP", "true");
        assertEquals(Collections.emptySet(), byIp.methods());
    }

    @Test
    public void thePostRegistrationModuleLogsInAgainAfterLogout() throws LoginException {
        PostRegistrationLoginModule module = new PostRegistrationLoginModule();
        // The handler assumes the first callback is a SignInCallback and gives it GuestImpl as the
        // principal to add.
        module.initialize(new Subject(), cbs -> ((SignInCallback) cbs[0]).setAdditions(
            Collections.<Principal>singleton(GuestImpl.getInstance())), new HashMap<String, Object>(),
            Collections.<String, Object>emptyMap());
        // Two full rounds of login, commit and logout must each return true, which shows logout
        // leaves the module able to log in again.
        for (int i = 0; i < 2; i++) {
            assertTrue(module.login());
            assertTrue(module.commit());
            assertTrue(module.logout());
        }
    }
}
