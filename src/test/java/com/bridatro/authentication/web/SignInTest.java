package com.bridatro.authentication.web;

import static com.bridatro.authentication.web.ImplicitSignInTest.ACTIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.bridatro.test.Browser;
import com.bridatro.test.Browser.Page;
import com.bridatro.test.RecordingListener;
import com.bridatro.test.WebAppServer;

/**
 * Jobs 3a (sign-in form), 11 (roles and caller principal) and 15 (listener classes).
 */
public class SignInTest {

    private final WebAppServer app = WebAppServer.get();

    /** A browser that has visited the sign-in form and then signed in. */
    public static Page signIn(Browser b, String path, String username, String password, String target) {
        b.get("/signin.jsp");
        return b.post(path, "username", username, "password", password, "signInTarget", target);
    }

    @Test
    public void signInRedirectsToTheLocalReturnUrl() {
        for (String[] a : new String[][] { { "pat", "pat-secret", "pat" }, { "uniadmin", "uni-secret", "uni" } }) {
            Browser b = app.browser();
            Page p = signIn(b, "/signin", a[0], a[1], "/home");
            assertEquals(302, p.status);
            assertTrue(p.location, p.location.endsWith("/home"));
            assertEquals(a[2], b.get("/status.jsp").find(ACTIVE));
        }
        // a return URL on another site
        Page p = signIn(app.browser(), "/signin", "pat", "pat-secret", "http://elsewhere.example.com/x");
        assertTrue(p.location, p.location.endsWith("/") && !p.location.contains("elsewhere"));
    }

    @Test
    public void wrongPasswordGivesTheErrorViewWithItsMessage() {
        Browser b = app.browser();
        Page p = signIn(b, "/signin", "pat", "wrong", "/home");
        assertEquals(200, p.status);
        assertTrue(p.text().contains("Sign-in failed"));
        assertTrue(p.text().contains("Message: unknown username or wrong password"));
        assertEquals("uni", b.get("/status.jsp").find(ACTIVE));
    }

    @Test
    public void incompleteProfileGoesToRegistration() {
        Page p = signIn(app.browser(), "/signin", "ivy", "ivy-secret", "/home");
        assertTrue(p.text().contains("Complete your registration"));
        assertTrue(p.text().contains("name=\"userctx\" value=\"i,post-auth-registration\""));
        assertNotNull(p.find("name=\"signinname\" value=\"([^\"]+)\""));
    }

    @Test
    public void rolesAndCallerPrincipalFollowTheSignIn() {
        Browser b = app.browser();
        signIn(b, "/signin", "pat", "pat-secret", "/home");
        Page p = b.get("/status.jsp");
        assertEquals("pat", p.find(ACTIVE));
        assertTrue(p.text().contains("Role Personal: pat"));
        assertFalse(p.text().contains("Role Institutional"));

        b = app.browser();
        signIn(b, "/signin", "uniadmin", "uni-secret", "/home");
        p = b.get("/status.jsp");
        assertEquals("uni", p.find(ACTIVE));
        assertTrue(p.text().contains("Role Administrator: uni"));
        assertFalse(p.text().contains("Role Personal"));

        b = app.browser();
        signIn(b, "/signin/remember", "chemlib", "chem-secret", "/home");
        p = b.get("/status.jsp");
        assertEquals("chemlib", p.find(ACTIVE));
        assertTrue(p.text().contains("Sign-in chemlib (logins login-chemlib)"));
        assertTrue(p.text().contains("Can change password: false"));
    }

    @Test
    public void listenerClassHearsSignInAndSignOut() {
        RecordingListener.EVENTS.clear();
        for (String[] a : new String[][] { { "pat", "pat-secret", "pat" }, { "chemlib", "chem-secret", "chemlib" } }) {
            Browser b = app.browser();
            signIn(b, "/signin", a[0], a[1], "/home");
            b.get("/signout");
            assertTrue(RecordingListener.EVENTS.toString(), RecordingListener.EVENTS.containsAll(Arrays.asList(
                    "LoginEvent guest", "LoginEvent uni", "LoginEvent " + a[2], "LogoutEvent guest")));
        }
    }
}
