/*
 * Uses a cookie to carry a user name and password between logins. During login it asks the
 * callback handler for the named cookie, turns its stored values into a password credential and
 * adds the cookie to the shared credentials pool. During commit it compares the password
 * credential in shared state with its own. It then writes a fresh cookie, expires the old one, or
 * leaves it alone, sending any new cookie back through a second callback. Logout expires whatever
 * cookie was last remembered, and clean resets all per-login fields.
 */
package com.bridatro.authentication.login;

import com.ingenta.util.http.Cookies;
import com.bridatro.authentication.login.callback.CookieCallback;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.servlet.http.Cookie;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Cookie based login.
 * <p/>This login module sets a cookie to reauthenticate a visitor in the future.
 */
public class CookieLoginModule extends AbstractLoginModule {
    /**
     * Option key whose value names the cookie; read once in initialize, falling back to
     * DEFAULT_COOKIE_NAME.
     */
    private static final String COOKIE_NAME_OPTION = "cookieName";
    /**
     * Option key for the cookie lifetime in whole days, parsed in createCookie.
     */
    private static final String MAX_AGE_OPTION = "maxAge";
    private static final String CONTEXT_OPTION = "context";
    private static final Logger LOG = Logger.getLogger(CookieLoginModule.class);
    private static final Set<Principal> EMPTY_PRINCIPAL_SET = Collections.emptySet();
    private static final String DEFAULT_COOKIE_NAME = "ingentaCookie";
    /**
     * Used when the maxAge option is absent or not an integer; createCookie turns it into
     * 7,776,000 seconds.
     */
    private static final int DEFAULT_MAX_AGE = 90; // days
    /**
     * Keys inside the cookie's data map for the user name, password and context values.
     */
    private static final String NAME_KEY = "un";
    private static final String PASSWORD_KEY = "pw";
    private static final String CONTEXT_KEY = "co";
    private static final int COOKIE = 16;

    /**
     * The cookie read during login, or the one commit last sent; logout expires it.
     */
    private Cookie _cookie;
    private String _cookieName;
    /**
     * Built from the cookie's values in login; commit compares the shared-state credential with it
     * by identity, not equality.
     */
    private PasswordCredential _cookieCredential;
    /**
     * When the handler sets this, commit writes a cookie for any shared password credential, even
     * one this module did not build.
     */
    private boolean _createCookie;

    private boolean authenticated = false;

    @Override
    public void initialize(Subject subject, CallbackHandler callback, Map sharedState, Map options) {
        super.initialize(subject, callback, sharedState, options);
        // The cookie name is set only here, so login and createCookie depend on initialize having
        // run first.
        _cookieName = getOption(COOKIE_NAME_OPTION, DEFAULT_COOKIE_NAME);
    }

    @Override
    protected void clean() {
        _cookie = null;
        // Clearing the name means a later login on this instance needs initialize to set it again.
        _cookieName = null;
        _cookieCredential = null;
        _createCookie = false;
        authenticated = false;
    }

    @Override
    public boolean login() throws LoginException {
        LOG.log(Level.DEBUG, "login");
        // The callback carries the cookie name; the handler fills in the found cookie and the
        // create flag.
        CookieCallback callback = new CookieCallback(_cookieName);
        invoke(Collections.singleton(callback));
        _cookie = callback.getCookie();
        _createCookie = callback.getCreate();

        // Returning false tells JAAS to ignore this module for the attempt.
        if (_cookie == null && !_createCookie)
            return false;

        @SuppressWarnings({ "unchecked" })
        Map<String, String[]> data = Cookies.getData(_cookie);
        // Each key maps to an array of values and only the first is read; a missing key leaves the
        // name or password null.
        String name = data.containsKey(NAME_KEY) ? data.get(NAME_KEY)[0] : null;
        char[] password = data.containsKey(PASSWORD_KEY) ? data.get(PASSWORD_KEY)[0].toCharArray() : null;
        _cookieCredential = createCredential(name, password, COOKIE);
        // Commit later consults this same shared pool when deciding whether to expire the cookie.
        getPool("AbstractLoginModule.credentials").add(_cookie);
        // Reached both when a cookie was found and when only cookie creation was requested.
        authenticated = true;
        return authenticated;
    }

    @Override
    protected boolean isAuthenticated() {
        return authenticated;
    }

    @Override
    protected Set<Principal> getPrincipals() {
        // Adds no principals; the user's identity must come from other modules.
        return EMPTY_PRINCIPAL_SET;
    }

    @Override
    public boolean commit() throws LoginException {
        LOG.log(Level.DEBUG, "commit");
        Cookie cookie = null;
        // Whichever module authenticated leaves its password credential under this key; it may be
        // this module's own _cookieCredential.
        PasswordCredential credential = (PasswordCredential) sharedState.get("AbstractLoginModule.password");
        if (credential != null) {
            // For example, if another module authenticated and the create flag is false, the
            // existing cookie is left untouched; if this module's credential won, the cookie is
            // rewritten with a fresh lifetime.
            if (_createCookie || credential == _cookieCredential) {
                cookie = createCookie(credential);
                addCredential(cookie, 0);
                if (LOG.isDebugEnabled())
                    LOG.log(Level.DEBUG, MessageFormat.format("Setting user cookie: {0}", cookie));
            }
        } else if (_cookieCredential == null && _cookie != null ||
                _cookieCredential != null && getPool("AbstractLoginModule.credentials").contains(_cookieCredential)) {
            // Reached only with no shared password credential, when either a cookie yielded no
            // credential or this module's credential is in the credentials pool.
            LOG.log(Level.DEBUG, "Expiring invalid cookie");
            cookie = Cookies.expire(_cookie);
        }
        // One callback sends whichever cookie was chosen, new or expired, and _cookie then tracks
        // it so logout expires the latest one.
        if (cookie != null) {
            LOG.log(Level.DEBUG, "invoking new callback to set/update/remove cookie");
            invoke(new CookieCallback(cookie));
            _cookie = cookie;
        }
        return super.commit();
    }

    private Cookie createCookie(PasswordCredential credential) {
        // Commit only calls this with a non-null credential, so this branch is a guard.
        if (credential == null) {
            LOG.log(Level.WARN, "unable to create cookie; no authenticated password credentials");
            return null;
        }

        int maxAge = DEFAULT_MAX_AGE;
        String option = getOption(MAX_AGE_OPTION, null);
        try {
            if (option != null)
                maxAge = Integer.parseInt(option);
        } catch (NumberFormatException e) {
            // A bad value keeps the 90-day default instead of failing the commit.
            LOG.log(Level.WARN, MessageFormat.format("invalid maxAge value {0} - must be an integer number of days", option));
        }

        // The password text is stored as is, beside the user name and a context that falls back to
        // DEFAULT_USER_CTX.
        Map<String, String> data = new HashMap<String, String>();
        data.put(NAME_KEY, credential.getUserName());
        data.put(PASSWORD_KEY, new String(credential.getPassword()));
        data.put(CONTEXT_KEY, getOption(CONTEXT_OPTION, LoginModuleConstants.DEFAULT_USER_CTX));
        // Days become seconds in int arithmetic: 90 gives 7,776,000, while 24,856 days or more
        // overflow.
        return Cookies.create(_cookieName, data, maxAge * 24 * 60 * 60);
    }

    @Override
    public boolean logout() throws LoginException {
        LOG.log(Level.DEBUG, "logout");
        // Only a cookie remembered from login or commit is expired; the expired copy goes out
        // through the callback before the parent logout runs.
        if (_cookie != null) {
            Cookie cookie = Cookies.expire(_cookie);
            LOG.log(Level.DEBUG, "Expiring cookie");
            invoke(new CookieCallback(cookie));
        }
        return super.logout();
    }
}
