package com.bridatro.authentication.web;

import static com.bridatro.authentication.web.SignInTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.bridatro.test.Browser;
import com.bridatro.test.Browser.Page;
import com.bridatro.test.WebAppServer;

/**
 * Jobs 6 (home page by role) and 7 (change password).
 */
public class HomeAndPasswordTest {

    private final WebAppServer app = WebAppServer.get();

    private Page home(String username, String password) {
        Browser b = app.browser();
        if (username != null) {
            signIn(b, "/signin", username, password, "/home");
        }
        return b.get("/home");
    }

    @Test
    public void homePageByRole() {
        assertTrue(home("uniadmin", "uni-secret").text().contains("Home page: administrator"));
        assertTrue(home("pat", "pat-secret").text().contains("Home page: user"));
        assertTrue(home(null, null).text().contains("Home page: user"));
    }

    private static Page change(Browser b, String oldPassword, String newPassword) {
        String name = b.get("/password.jsp").find("<option value=\"([^\"]+)\" selected>");
        return b.post("/password", "name", name, "oldPassword", oldPassword, "newPassword", newPassword);
    }

    @Test
    public void changePassword() {
        Browser b = app.browser();
        signIn(b, "/signin", "useradmin", "admin-secret", "/home");
        assertTrue(change(b, "wrong", "x").text().contains("Password not changed: The current password is not correct."));

        b = app.browser();
        signIn(b, "/signin", "chemlib", "chem-secret", "/home");
        try {
            assertTrue(change(b, "chem-secret", "chem-new").text().contains("Password changed"));
            assertEquals(302, signIn(app.browser(), "/signin", "chemlib", "chem-new", "/home").status);
            assertEquals(200, signIn(app.browser(), "/signin", "chemlib", "chem-secret", "/home").status);
        } finally {
            change(b, "chem-new", "chem-secret");
        }
    }
}
