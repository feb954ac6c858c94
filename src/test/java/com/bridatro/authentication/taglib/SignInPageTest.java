/*
 * Checks what /signins.jsp shows for three visitors: a guest after sign-out, a browser with a
 * remember-me sign-in and a password sign-in on top of the implicit ones, and the hidden
 * institution registered before the class runs. Each test asks the shared server for a new
 * Browser, fetches the page, and asserts either on its whole text or on one list item cut out by
 * signIn. The page reports the main identity and the actions it allows, one item per sign-in with
 * its links or forms, the configured sign-in methods, and identities and roles from the EL
 * functions.
 */
package com.bridatro.authentication.taglib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bridatro.test.Accounts;
import com.bridatro.test.Browser;
import com.bridatro.test.Browser.Page;
import com.bridatro.test.WebAppServer;

/**
 * The sign-ins and the main identity with the actions each allows, the configured sign-in methods,
 * and identities and roles through the EL functions, on /signins.jsp.
 */
public class SignInPageTest {

    /**
     * One server object is shared, and each test asks it for a new Browser.
     */
    private final WebAppServer app = WebAppServer.get();

    /** This test's own hidden institution, taghidden / taghidden-secret. */
    @BeforeClass
    public static void addHiddenInstitution() throws Exception {
        // Runs once before any test, so the hidden-identity test can sign in as taghidden /
        // taghidden-secret. The display name contains ':' and '@', and that test expects to see
        // them rewritten on the page.
        Accounts.add("taghidden", "Tag: hidden@lib", "GROUP", "hidden", "yes");
    }

    /** The list item of the first sign-in whose text starts so. */
    private static String signIn(Page p, String start) {
        // The lazy ".*?" stops at the first "</li>", so only one item is captured. The start is a
        // regex fragment, which is why callers escape "(" as "\\(". When no item matches, the
        // result is null, which the assertNull below relies on.
        return p.find("(Sign-in of " + start + ".*?</li>)");
    }

    @Test
    public void guestHasOneSignInAndNoActions() {
        Browser b = app.browser();
        // A first visit also signs in uni by IP address. Signing out of everything leaves only the
        // guest, which is why the uni item is asserted to be absent.
        b.get("/signout");
        Page p = b.get("/signins.jsp");
        String t = p.text();
        assertTrue(t, t.contains("Main identity guest (sign-in "));
        assertTrue(t.contains("sign out false, change password false, deregister false"));
        String guest = signIn(p, "guest \\(identities guest; active;");
        // A guest item with no link and no form offers no action at all.
        assertFalse(guest, guest.contains("<a ") || guest.contains("<form"));
        assertNull(signIn(p, "uni"));
        // There is one form per configured sign-in method, each posting to its own path and naming
        // its JAAS configuration.
        assertTrue(t.contains("action=\"/signin\"> <p>Method Password (context i, JAAS acs)"));
        assertTrue(t.contains("action=\"/signin/remember\"> <p>Method PasswordRememberMe (context i, JAAS remember-me)"));
        assertTrue(t.contains("Identity guest (GUEST) roles: Guest</li>"));
        assertTrue(t.contains("All identities: guest (guest)</p>"));
        assertTrue(t.contains("Your roles: Guest</p>"));
    }

    @Test
    public void personWithTwoSignInsGetsTheActionsEachAllows() {
        Browser b = app.browser();
        // The order matters: the password sign-in of uniadmin comes last, so uni becomes the main
        // identity. Together with the IP sign-in, uni then has two sign-ins, told apart as
        // "active" and "signed".
        b.signIn("/signin/remember", "pat", "pat-secret", "/status.jsp");
        b.signIn("/signin", "uniadmin", "uni-secret", "/status.jsp");
        Page p = b.get("/signins.jsp");
        String t = p.text();
        assertTrue(t, t.contains("Main identity uni (sign-in "));
        assertTrue(t.contains("sign out true, change password false, deregister true"));
        String pat = signIn(p, "pat \\(identities pat; signed");
        // The non-active personal sign-in offers all four actions.
        for (String action : new String[] { ">switch to<", ">sign out<", ">change password<", ">deregister<" }) {
            assertTrue(pat, pat.contains(action));
        }
        String uni = signIn(p, "uni \\(identities uni; active;");
        assertTrue(uni, uni.contains(">sign out<") && uni.contains(">deregister<"));
        assertFalse(uni, uni.contains(">switch to<") || uni.contains(">change password<"));
        // The IP sign-in of the same identity can be signed out of but not deregistered, unlike
        // the password sign-in.
        String uniByIp = signIn(p, "uni \\(identities uni; signed");
        assertTrue(uniByIp, uniByIp.contains(">sign out<"));
        assertFalse(uniByIp, uniByIp.contains(">deregister<"));
        assertTrue(t.contains("Identity uni (INSTITUTION) roles: Institutional Administrator</li>"));
        assertTrue(t.contains("Identity pat (PERSON) roles: Personal</li>"));
        // "Your roles" combines the roles of every sign-in's identity.
        assertTrue(t.contains("Your roles: Personal Institutional Administrator</p>"));
    }

    @Test
    public void hiddenIdentityIsAmongAllButNotTheVisibleOnes() {
        String t = app.browser("taghidden", "taghidden-secret").get("/signins.jsp").text();
        assertTrue(t, t.contains("Main identity taghidden (sign-in "));
        // The hidden identity is the main one, yet it gets no visible "Identity" item. It still
        // appears under All identities, with ':' and '@' replaced as shown.
        assertFalse(t.contains("Identity taghidden ("));
        assertTrue(t.contains("All identities: taghidden (Tag-- hidden__lib)"));
    }
}
