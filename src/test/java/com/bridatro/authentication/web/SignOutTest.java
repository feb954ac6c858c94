package com.bridatro.authentication.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.bridatro.test.Browser;
import com.bridatro.test.Browser.Page;
import com.bridatro.test.WebAppServer;

/**
 * Sign-out, and switching the active sign-in.
 */
public class SignOutTest {

    private final WebAppServer app = WebAppServer.get();

    /** The sign-in name in the link of the status page that signs out of, or switches to, a user's sign-in. */
    private static String name(Browser b, String user, String action) {
        return b.get("/status.jsp").find("Sign-in " + user + " .{0,300}?/" + action + "\\?name=([^\"]+)\"");
    }

    /**
     * Signs out of one sign-in (chemlib's), then of all, by the sign-out at the path (the handler's
     * /signout, or the Struts action's /signout.action): a guest is left.
     */
    public static void signOutOfOneThenOfAll(WebAppServer app, String path) {
        Browser b = app.browser("pat", "pat-secret", "chemlib", "chem-secret");
        assertEquals(302, b.get(path + "?name=" + name(b, "chemlib", "signout")).status);
        Page p = b.get("/status.jsp");
        assertFalse(p.text().contains("Sign-in chemlib"));
        assertTrue(p.text().contains("Sign-in pat"));

        assertEquals(302, b.get(path).status);
        p = b.get("/status.jsp");
        assertEquals("guest", p.find(Browser.ACTIVE));
        assertEquals(1, p.text().split("<li>Sign-in ").length - 1);
    }

    @Test
    public void signOutOfOneSignInThenOfAllLeavesAGuest() {
        signOutOfOneThenOfAll(app, "/signout");
    }

    @Test
    public void switchTheActiveSignIn() {
        Browser b = app.browser("pat", "pat-secret", "chemlib", "chem-secret");
        assertEquals("chemlib", b.active());
        assertEquals(302, b.get("/switch?name=" + name(b, "pat", "switch")).status);
        assertEquals("pat", b.active());
    }
}
