/*
 * Checks that /home chooses its page by the signed-in role, and that a password change through
 * /password refuses a wrong current password and otherwise takes effect for later sign-ins.
 */
package com.bridatro.authentication.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.bridatro.test.Browser;
import com.bridatro.test.Browser.Page;
import com.bridatro.test.WebAppServer;

/**
 * Home page by role, and change password.
 */
public class HomeAndPasswordTest {

    private final WebAppServer app = WebAppServer.get();

    @Test
    public void homePageByRole() {
        assertTrue(app.browser("uniadmin", "uni-secret").get("/home").text().contains("Home page: administrator"));
        assertTrue(app.browser("pat", "pat-secret").get("/home").text().contains("Home page: user"));
    }

    private static Page change(Browser b, String oldPassword, String newPassword) {
        // The account name is taken from the option the form marks as selected, so the change
        // applies to whatever the page preselects for this browser.
        String name = b.get("/password.jsp").find("<option value=\"([^\"]+)\" selected>");
        return b.post("/password", "name", name, "oldPassword", oldPassword, "newPassword", newPassword);
    }

    @Test
    public void changePassword() {
        Browser b = app.browser("useradmin", "admin-secret");
        assertTrue(change(b, "wrong", "x").text().contains("Password not changed: The current password is not correct."));

        b = app.browser("chemlib", "chem-secret");
        try {
            assertTrue(change(b, "chem-secret", "chem-new").text().contains("Password changed"));
            // After the change, the new password signs in with a 302 redirect, while the old one
            // gets 200, the error view.
            assertEquals(302, app.browser().signIn("/signin", "chemlib", "chem-new", "/home").status);
            assertEquals(200, app.browser().signIn("/signin", "chemlib", "chem-secret", "/home").status);
        } finally {
            // The finally block puts chem-secret back through the same signed-in browser, so other
            // tests that sign in as chemlib still work even if an assertion above fails.
            change(b, "chem-new", "chem-secret");
        }
    }
}
