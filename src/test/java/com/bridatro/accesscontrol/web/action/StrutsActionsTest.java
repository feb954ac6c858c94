package com.bridatro.accesscontrol.web.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bridatro.authentication.web.SignOutTest;
import com.bridatro.test.Accounts;
import com.bridatro.test.Browser;
import com.bridatro.test.Browser.Page;
import com.bridatro.test.WebAppServer;
import com.ingenta.acs.core.values.ACSIdentity;
import com.ingenta.acs.core.values.ACSIdentityValue;

import stubs.acs.AcsStore;

/**
 * SignInAction, SignOutAction, CheckAccessTermsAction and ProfileAction: the Struts 2 actions of
 * struts.xml, built by Spring, over HTTP.
 */
public class StrutsActionsTest {

    private static final String A1 = "http://example.org/content/article/a1";

    private static final String A3 = "http://example.org/content/article/a3";

    private final WebAppServer app = WebAppServer.get();

    /** This test's own person, whose profile it changes: robin / robin-secret. */
    @BeforeClass
    public static void addRobin() throws Exception {
        Accounts.add("robin", "Robin Profile", "PERSON", "firstName", "Robin", "lastName", "Profile", "email",
                "robin@example.org");
    }

    private static String property(String identityId, String name) {
        return (String) AcsStore.getInstance().getIdentity(identityId).getPropertyMap().get(name);
    }

    private static void removeProperty(String identityId, String name) throws Exception {
        ACSIdentity i = new ACSIdentityValue(AcsStore.getInstance().getIdentity(identityId));
        i.getPropertyMap().remove(name);
        AcsStore.getInstance().updateIdentity(i);
    }

    @Test
    public void signInActionTakesOverTheActiveSignInAndRecordsTheLastUse() throws Exception {
        try {
            // the active sign-in, uni by IP address, is asserted again in the new one and signed out
            Browser b = app.browser();
            b.get("/status.jsp");
            Page p = b.post("/signin.action", "username", "pat", "password", "pat-secret", "signInTarget", "/status.jsp");
            assertEquals(302, p.status);
            assertTrue(p.location, p.location.endsWith("/status.jsp"));
            p = b.get("/status.jsp");
            assertEquals("pat", p.find(Browser.ACTIVE));
            assertTrue(p.text(), p.text().matches(".*Sign-in pat \\(logins[^)]*\\) \\(identities (pat uni|uni pat)\\).*"));
            assertFalse(p.text().contains("Sign-in uni"));
            assertTrue(property("pat", "lastUsedOn").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            removeProperty("uni", "lastUsedOn");

            // no target: the result page; an administrator of the identity gets adminLastUsedOn
            b = app.browser();
            b.get("/signout");
            p = b.post("/signin.action", "username", "uniadmin", "password", "uni-secret");
            assertEquals(200, p.status);
            assertTrue(p.text().contains("Signed in as uni (Example University)"));
            assertTrue(property("uni", "adminLastUsedOn").matches("\\d{4}-.*"));
            assertNull(property("uni", "lastUsedOn"));
            // from a guest sign-in, whose sign-out signs a guest in again, the new sign-in stays active
            assertEquals("uni", b.active());

            // a wrong password
            p = b.post("/signin.action", "username", "pat", "password", "wrong", "signInTarget", "/status.jsp");
            assertEquals(200, p.status);
            assertTrue(p.text().contains("Sign-in failed"));
            assertEquals("uni", b.active());
        } finally {
            removeProperty("pat", "lastUsedOn");
            removeProperty("uni", "lastUsedOn");
            removeProperty("uni", "adminLastUsedOn");
        }
    }

    @Test
    public void signOutActionOfOneSignInAndOfAll() {
        SignOutTest.signOutOfOneThenOfAll(app, "/signout.action");
    }

    @Test
    public void profileActionViewsAndUpdatesYourOwnProfile() {
        Browser b = app.browser("robin", "robin-secret");
        Page p = b.get("/profile.action?identityId=robin");
        assertEquals(200, p.status);
        assertTrue(p.text().contains("name=\"profile['firstName']\" value=\"Robin\""));
        assertTrue(p.text().contains("name=\"profile['email']\" value=\"robin@example.org\""));

        // the organisation field is mapped to organisationName; an empty field removes its property
        p = b.post("/profile-update.action", "identityId", "robin", "profile['firstName']", "Robyn",
                "profile['lastName']", "Profile", "profile['email']", "", "profile['title']", "",
                "profile['organisation']", "Robin Labs");
        assertTrue(p.text().contains("Your profile has been saved."));
        assertEquals("Robyn", property("robin", "firstName"));
        assertEquals("Robin Labs", property("robin", "organisationName"));
        assertNull(property("robin", "email"));

        // an administrator of an institution views its profile
        p = app.browser("uniadmin", "uni-secret").get("/profile.action?identityId=uni");
        assertTrue(p.text().contains("name=\"profile['organisation']\" value=\"Example University\""));
    }

    @Test
    public void profileOfAnIdentityYouMayNotEditIsUnauthorized() {
        // another person's profile
        Page p = app.browser("robin", "robin-secret").get("/profile.action?identityId=pat");
        assertEquals(403, p.status);
        assertTrue(p.text().contains("Not allowed"));
        // an institution signed in by IP address, without the Administrator role
        p = app.browser().post("/profile-update.action", "identityId", "uni", "profile['organisation']", "Taken");
        assertEquals(403, p.status);
        assertEquals("Example University", property("uni", "organisationName"));
    }

    @Test
    public void diagnosticsShowValidAndRejectedLicencesAndTimings() {
        // uni (signed in by IP address) holds the CONTRACT licence with service=diagnostics
        Browser b = app.browser();
        Page p = b.get("/diagnostics.action?itemId=" + A3 + "&identityId=uni&identityId=pat&identityId=nobody");
        assertEquals(200, p.status);
        String valid = p.text().replaceAll(".*Licences valid(.*)Licences rejected.*", "$1");
        String rejected = p.text().replaceAll(".*Licences rejected(.*)Licensable items.*", "$1");
        assertTrue(valid, valid.contains("Licence lic-uni-sub: FREE of uni"));
        assertTrue(valid, valid.contains("Licence lic-pat-carnet: CARNET of pat"));
        // pat's subscription ends with volume 3; a3 is in volume 4
        assertTrue(rejected, rejected.contains("Rejected lic-pat-sub: FREE of pat"));
        assertTrue(p.text().contains("Metastore item http://example.org/content/volume/j1v4"));
        assertFalse(p.text().contains("Timings"));

        // one licence type, with timings
        p = b.get("/diagnostics.action?itemId=" + A1 + "&identityId=uni&licenceType=FREE&includePerformance=true&iterations=3");
        assertTrue(p.text().contains("Licence lic-uni-sub: FREE of uni"));
        assertFalse(p.text().contains("lic-uni-contract-diag"));
        assertTrue(p.text().contains("ACS resource articlea1"));
        assertTrue(p.text(), p.text().matches(".*Timings \\(ms, 3 iterations\\).*Licence queries: \\d+, \\d+.*Total: \\d+, \\d+.*"));
    }

    @Test
    public void diagnosticsWithoutIdentityIdsAreOfYourIdentitiesAndListEachAcsResource() {
        // uni, signed in by IP address, holds the diagnostics contract; no identityId given
        Page p = app.browser().get("/diagnostics.action?itemId=" + A1);
        assertTrue(p.text(), p.text().contains("Licence lic-uni-sub: FREE of uni"));
        for (String r : new String[] { "articlea1", "issuej1v1i1", "journalj1" }) {
            assertTrue(p.text(), p.text().contains("ACS resource " + r + ":"));
        }
    }

    @Test
    public void diagnosticsWithoutTheServiceIsUnauthorized() {
        // pat holds a CONTRACT licence for another service only
        Browser b = app.browser();
        b.get("/signout.action");
        b.signIn("/signin", "pat", "pat-secret", "/status.jsp");
        Page p = b.get("/diagnostics.action?itemId=" + A1 + "&identityId=pat");
        assertEquals(403, p.status);
        assertFalse(p.text().contains("lic-pat"));
    }
}
