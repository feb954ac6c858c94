package com.bridatro.authentication.login.callback;

import javax.security.auth.callback.Callback;
import javax.servlet.http.Cookie;

/**
 * Carries a cookie between login module and handler in two modes. Built with a name, it asks for a
 * cookie to be read; built with a cookie, it asks for that cookie to be added to the response.
 */
public class CookieCallback implements Callback {

    private final String _cookieName; // id of the cookie

    private boolean _create;

    /**
     * A null cookie means retrieve mode; the handler tests only this to choose the mode.
     */
    private Cookie _cookie = null;

    /**
     * first call by the login module to prompt the CBH for a cookie.
     * @param cookieName the name of the cookie that should be retrieved.
     */
    public CookieCallback(String cookieName) {
        super();
        _cookieName = cookieName;
        _cookie = null;
    }

    /**
     * second call by the login module to prompt the CBH to store the cookie in the response.
     * @param cookie the cookie to be stored.
     */
    public CookieCallback(Cookie cookie) {
        super();
        _cookieName = null;
        _cookie = cookie;
    }

    public String getPrompt() {
        return _cookieName;
    }

    /**
     * Called by the CBH in the first call. The LM has to find out if the
     * call is done together with an explicit request by the user to create
     * the cookie. In this case create is true and the CBH will conly use the
     * cookie to store the identity.
     */
    public void setCreate(boolean create) {
        this._create = create;
    }

    public boolean getCreate() {
        return _create;
    }

    public Cookie getCookie() {
        return _cookie;
    }

    public void setCookie(Cookie ck) {
        _cookie = ck;
    }

    public String toString() {
        return super.toString() + ": " + _cookie;
    }
}
