/*
 * Checks the rememberMe cookie set by a POST to /signin/remember. The cookie signs pat in again
 * after Browser.restart starts a new session. Sign-out through /signout or /signout.action removes
 * it, leaving the IP sign-in uni. No cookie is set without the remember field or with a wrong
 * password.
 */
package com.bridatro.authentication.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.bridatro.test.Browser;
import com.bridatro.test.Browser.Page;
import com.bridatro.test.WebAppServer;

/**
 * Sign-in through the ACS login module with a remember-me cookie, and sign-out.
 */
public class RememberMeTest {

    private final WebAppServer app = WebAppServer.get();

    private static Page signIn(Browser b, String username, String password, boolean remember) {
        // The form page is fetched first, as a user would, before the post.
        b.get("/signin.jsp");
        String[] form = { "username", username, "password", password, "signInTarget", "/status.jsp", "remember", "on" };
        // copyOf keeps 8 entries, all four name/value pairs, when remember is true. It keeps 6
        // when remember is false, which drops the "remember"="on" pair.
        return b.post("/signin/remember", java.util.Arrays.copyOf(form, remember ? 8 : 6));
    }

    @Test
    public void cookieSignsInANewSession() {
        Browser b = app.browser();
        assertEquals(302, signIn(b, "pat", "pat-secret", true).status);
        assertNotNull(b.cookie("rememberMe"));
        b.restart();
        // The session after restart is new, so pat can only have come from the cookie.
        assertEquals("pat", b.active());
    }

    @Test
    public void signOutExpiresTheCookie() {
        Browser b = app.browser();
        signIn(b, "pat", "pat-secret", true);
        b.reconnect();
        b.get("/signout");
        assertNull(b.cookie("rememberMe"));
        b.restart();
        // With the cookie gone, the new session falls back to the IP sign-in uni.
        assertEquals("uni", b.active());
    }

    @Test
    public void actionSignOutOfACookieSignInExpiresTheCookie() {
        Browser b = app.browser();
        signIn(b, "pat", "pat-secret", true);
        b.restart();
        assertEquals("pat", b.active());
        b.reconnect();
        // The sign-out action answers with a redirect, just as the handler does.
        assertEquals(302, b.get("/signout.action").status);
        assertNull(b.cookie("rememberMe"));
        b.restart();
        assertEquals("uni", b.active());
    }

    @Test
    public void noCookieWithoutRememberOrWithAWrongPassword() {
        Browser b = app.browser();
        assertEquals(302, signIn(b, "pat", "pat-secret", false).status);
        assertNull(b.cookie("rememberMe"));
        // Without remember, the sign-in still works, and this personal account may change its
        // password.
        assertTrue(b.get("/status.jsp").text().contains("Can change password: true"));

        b = app.browser();
        Page p = signIn(b, "pat", "wrong", true);
        assertTrue(p.text().contains("Message: unknown username or wrong password"));
        // A failed sign-in leaves no cookie, even though remember was asked for.
        assertNull(b.cookie("rememberMe"));
    }
}
