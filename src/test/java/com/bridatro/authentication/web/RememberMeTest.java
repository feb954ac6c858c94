package com.bridatro.authentication.web;

import static com.bridatro.authentication.web.ImplicitSignInTest.ACTIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.bridatro.test.Browser;
import com.bridatro.test.Browser.Page;
import com.bridatro.test.WebAppServer;

/**
 * Jobs 8b and 10: sign-in through the ACS login module with a remember-me cookie.
 */
public class RememberMeTest {

    private final WebAppServer app = WebAppServer.get();

    private static Page signIn(Browser b, String username, String password, boolean remember) {
        b.get("/signin.jsp");
        String[] form = { "username", username, "password", password, "signInTarget", "/status.jsp", "remember", "on" };
        return b.post("/signin/remember", java.util.Arrays.copyOf(form, remember ? 8 : 6));
    }

    @Test
    public void cookieSignsInANewSession() {
        for (String[] a : new String[][] { { "pat", "pat-secret" }, { "chemlib", "chem-secret" } }) {
            Browser b = app.browser();
            assertEquals(302, signIn(b, a[0], a[1], true).status);
            assertNotNull(b.cookie("rememberMe"));
            b.restart();
            assertEquals(a[0], b.get("/status.jsp").find(ACTIVE));
        }
    }

    @Test
    public void noCookieWithoutRememberOrWithAWrongPassword() {
        Browser b = app.browser();
        assertEquals(302, signIn(b, "pat", "pat-secret", false).status);
        assertNull(b.cookie("rememberMe"));
        assertTrue(b.get("/status.jsp").text().contains("Can change password: true"));

        b = app.browser();
        Page p = signIn(b, "pat", "wrong", true);
        assertTrue(p.text().contains("Message: unknown username or wrong password"));
        assertNull(b.cookie("rememberMe"));
    }
}
