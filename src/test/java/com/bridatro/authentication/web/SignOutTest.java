package com.bridatro.authentication.web;

import static com.bridatro.authentication.web.ImplicitSignInTest.ACTIVE;
import static com.bridatro.authentication.web.SignInTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.bridatro.test.Browser;
import com.bridatro.test.Browser.Page;
import com.bridatro.test.WebAppServer;

/**
 * Jobs 4 (sign-out) and 5 (switch the active sign-in).
 */
public class SignOutTest {

    private final WebAppServer app = WebAppServer.get();

    /** The link of the status page that signs out of, or switches to, a user's sign-in. */
    static String link(Page status, String user, String action) {
        for (String li : status.text().split("<li>Sign-in ")) {
            Matcher m = Pattern.compile("\"(/" + action + "\\?name=[^\"]+)\"").matcher(li);
            if (li.startsWith(user + " ") && m.find()) {
                return m.group(1);
            }
        }
        return null;
    }

    private Browser signedIn(String... userPasswords) {
        Browser b = app.browser();
        for (int i = 0; i < userPasswords.length; i += 2) {
            signIn(b, "/signin", userPasswords[i], userPasswords[i + 1], "/home");
        }
        return b;
    }

    @Test
    public void signOutOfOneSignIn() {
        Browser b = signedIn("pat", "pat-secret", "chemlib", "chem-secret");
        Page p = b.get(link(b.get("/status.jsp"), "chemlib", "signout"));
        assertEquals(302, p.status);
        p = b.get("/status.jsp");
        assertFalse(p.text().contains("Sign-in chemlib"));
        assertTrue(p.text().contains("Sign-in pat"));
    }

    @Test
    public void signOutOfAllLeavesAGuest() {
        Browser b = signedIn("pat", "pat-secret", "uniadmin", "uni-secret");
        assertEquals(302, b.get("/signout").status);
        Page p = b.get("/status.jsp");
        assertEquals("guest", p.find(ACTIVE));
        assertEquals(1, p.text().split("<li>Sign-in ").length - 1);
    }

    @Test
    public void switchTheActiveSignIn() {
        Browser b = signedIn("pat", "pat-secret", "chemlib", "chem-secret");
        assertEquals("chemlib", b.get("/status.jsp").find(ACTIVE));
        assertEquals(302, b.get(link(b.get("/status.jsp"), "pat", "switch")).status);
        assertEquals("pat", b.get("/status.jsp").find(ACTIVE));
        assertEquals(302, b.get(link(b.get("/status.jsp"), "uni", "switch")).status);
        assertEquals("uni", b.get("/status.jsp").find(ACTIVE));
        // the active sign-in offers no switch
        assertEquals(null, link(b.get("/status.jsp"), "uni", "switch"));
    }
}
