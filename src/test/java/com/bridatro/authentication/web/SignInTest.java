/*
 * Exercises the sign-in paths end to end: the redirect target, the error view, the one-time
 * registration step for an incomplete profile, the identities inferred by a password sign-in, and
 * roles, caller principal and listener events. identities() reads one sign-in's identity list from
 * /status.jsp with a regex. One test edits an identity in the shared AcsStore and restores it in a
 * finally block.
 */
package com.bridatro.authentication.web;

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
import com.ingenta.acs.core.values.ACSIdentity;
import com.ingenta.acs.core.values.ACSIdentityValue;

import stubs.acs.AcsStore;

/**
 * Sign-in form, identity inference, roles and caller principal, and listener classes.
 */
public class SignInTest {

    private final WebAppServer app = WebAppServer.get();

    @Test
    public void signInRedirectsToTheLocalReturnUrl() {
        Browser b = app.browser();
        Page p = b.signIn("/signin", "pat", "pat-secret", "/home");
        assertEquals(302, p.status);
        // A local return URL is kept as the redirect target.
        assertTrue(p.location, p.location.endsWith("/home"));
        assertEquals("pat", b.active());
        // a return URL on another site
        p = app.browser().signIn("/signin", "pat", "pat-secret", "http://elsewhere.example.com/x");
        // A return URL on another site is replaced by the application's "/".
        assertTrue(p.location, p.location.endsWith("/") && !p.location.contains("elsewhere"));
    }

    @Test
    public void wrongPasswordGivesTheErrorViewWithItsMessage() {
        // A wrong password returns the error view directly (200) rather than a redirect.
        Page p = app.browser().signIn("/signin", "pat", "wrong", "/home");
        assertEquals(200, p.status);
        assertTrue(p.text().contains("Sign-in failed"));
        assertTrue(p.text().contains("Message: unknown username or wrong password"));
    }

    @Test
    public void incompleteProfileGoesToRegistrationOnceButNotAtTheRememberMeSignIn() {
        Browser b = app.browser();
        Page p = b.signIn("/signin", "ivy", "ivy-secret", "/home");
        assertTrue(p.text().contains("Complete your registration"));
        // The registration form carries the user context value and a sign-in name as hidden
        // fields.
        assertTrue(p.text().contains("name=\"userctx\" value=\"i,post-auth-registration\""));
        assertNotNull(p.find("name=\"signinname\" value=\"([^\"]+)\""));
        // while the form is open, another sign-in goes on to "next" (the status page)
        p = b.signIn("/signin", "ivy", "ivy-secret", "/home");
        assertEquals(200, p.status);
        assertEquals("ivy", p.find(Browser.ACTIVE));
        // a registration, here one that fails, ends it
        assertTrue(b.post("/register", "registrationtype", "personal").text().contains("Registration error"));
        assertTrue(b.signIn("/signin", "ivy", "ivy-secret", "/home").text().contains("Complete your registration"));

        // A sign-in through /signin/remember, in a new browser, skips registration and redirects
        // straight to /home.
        p = app.browser().signIn("/signin/remember", "ivy", "ivy-secret", "/home");
        assertEquals(302, p.status);
        assertTrue(p.location, p.location.endsWith("/home"));
    }

    @Test
    public void passwordSignInInfersConsortiumBandAndSociety() throws Exception {
        // Each identity in the extracted list follows a space, so " band2" cannot match a longer
        // name that merely ends in band2.
        assertTrue(identities("eastlib", "east-secret").contains(" eastcons"));
        String westcoll = identities("westcoll", "west-secret");
        assertTrue(westcoll, westcoll.contains(" band2") && !westcoll.contains(" band1"));
        assertTrue(identities("mel", "mel-secret").contains(" society"));
        // an identity awaiting activation is not inferred
        ACSIdentity society = new ACSIdentityValue(AcsStore.getInstance().getIdentity("society"));
        society.getPropertyMap().put("autoRegistration", "email");
        AcsStore.getInstance().updateIdentity(society);
        try {
            assertFalse(identities("mel", "mel-secret").contains(" society"));
        } finally {
            society.getPropertyMap().remove("autoRegistration");
            AcsStore.getInstance().updateIdentity(society);
        }
    }

    /** @return the identities of the user's sign-in on /status.jsp, each after a space */
    private String identities(String username, String password) {
        // The capture is everything after "identities" up to the closing parenthesis. For example,
        // "(identities a b)" yields " a b".
        return app.browser(username, password).get("/status.jsp")
                .find("Sign-in " + username + " \\(logins[^)]*\\) \\(identities([^)]*)\\)");
    }

    @Test
    public void rolesAndCallerPrincipalFollowTheSignIn() {
        Page p = app.browser("pat", "pat-secret").get("/status.jsp");
        assertEquals("pat", p.find(Browser.ACTIVE));
        assertTrue(p.text().contains("Role Personal: pat"));
        assertFalse(p.text().contains("Role Institutional"));

        // an institution without the Administrator role may not change its password
        Browser b = app.browser();
        // This sign-in goes through /signin/remember, and "login-chemlib" names the login that
        // made it.
        b.signIn("/signin/remember", "chemlib", "chem-secret", "/home");
        p = b.get("/status.jsp");
        assertEquals("chemlib", p.find(Browser.ACTIVE));
        assertTrue(p.text().contains("Sign-in chemlib (logins login-chemlib)"));
        // An institution without the Administrator role may not change its password, in contrast
        // with pat in RememberMeTest.
        assertTrue(p.text().contains("Can change password: false"));
    }

    @Test
    public void listenerClassHearsSignInAndSignOut() {
        // EVENTS is static and shared, so it is cleared first. containsAll then ignores order and
        // any other recorded events.
        RecordingListener.EVENTS.clear();
        // Creating the browser produces the implicit guest and uni sign-ins and pat's own sign-in.
        // The following sign-out is expected to report a LogoutEvent for guest.
        app.browser("pat", "pat-secret").get("/signout");
        assertTrue(RecordingListener.EVENTS.toString(), RecordingListener.EVENTS.containsAll(Arrays.asList(
                "LoginEvent guest", "LoginEvent uni", "LoginEvent pat", "LogoutEvent guest")));
    }
}
