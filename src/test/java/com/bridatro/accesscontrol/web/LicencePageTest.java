package com.bridatro.accesscontrol.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bridatro.authentication.web.SignInTest;
import com.bridatro.test.Browser;
import com.bridatro.test.Browser.Page;
import com.bridatro.test.WebAppServer;
import com.ingenta.acs.core.values.ACSIdentityValue;
import com.ingenta.acs.core.values.ACSLicenceValue;
import com.ingenta.acs.core.values.ACSLoginValue;

import stubs.acs.AcsStore;

/**
 * Jobs 23 (a block shown only when authorised), 24 (the licences of each item) and 25 (the user's
 * CONTRACT licences) on /licences.jsp.
 */
public class LicencePageTest {

    private static final String J2 = "http://example.org/content/journal/j2";

    private final WebAppServer app = WebAppServer.get();

    /** This test's own person, tagreader / tagreader-secret, whose PDA licence on journal j2 has no balance left. */
    @BeforeClass
    public static void addReader() throws Exception {
        AcsStore store = AcsStore.getInstance();
        if (store.getIdentity("tagreader") == null) {
            store.addIdentity(new ACSIdentityValue("tagreader", "Tag Reader", "PERSON", "ENABLED"), null);
            ACSLoginValue l = new ACSLoginValue();
            l.setACSIdentity("tagreader");
            l.setContext("i");
            l.setUsername("tagreader");
            l.setState("ENABLED");
            store.addLogin(l, "tagreader-secret");
            ACSLicenceValue pda = new ACSLicenceValue(null, "tagreader", "journalj2", "PDA", "ENABLED");
            pda.addProperty("pda.balance", "0");
            store.addLicence(pda);
        }
    }

    /** A new browser (guest and uni by IP address), signed in as the user; no user: guest alone. */
    private Browser browser(String user, String password) {
        Browser b = app.browser();
        if (user == null) {
            b.get("/signout");
        } else {
            SignInTest.signIn(b, "/signin", user, password, "/status.jsp");
        }
        return b;
    }

    private static String item(Page p, String id) {
        return p.find("Item " + Pattern.quote(id) + ": (.*?) ?</li>");
    }

    private static List<String> contracts(Page p) {
        List<String> found = new ArrayList<String>();
        Matcher m = Pattern.compile("Contract (.*?)</li>").matcher(p.text());
        while (m.find()) {
            found.add(m.group(1));
        }
        return found;
    }

    @Test
    public void licencesOfEachItemByRelativeOrAbsoluteIdAndFreeContent() {
        // guest, uni by IP address (PDA licence with a balance on j2) and tagreader (PDA licence without)
        Page p = browser("tagreader", "tagreader-secret")
                .get("/licences.jsp?item=journal/j2&item=" + J2 + "&item=article/a2&item=article/a1");
        for (String id : new String[] { "journal/j2", J2 }) {
            String licences = item(p, id);
            assertTrue(licences, licences.startsWith("FREE[lic-guest-free FREE Free of guest][lic-uni-pda FREE Pda of uni]"));
            assertTrue(licences, licences.matches(".*\\[\\S+ PDA of tagreader\\].*"));
        }
        assertEquals("FREE[ FREE Free of guest]", item(p, "article/a2"));
        assertTrue(item(p, "article/a1"), item(p, "article/a1").startsWith("FREE[lic-uni-sub FREE CURRSUB of uni]"));

        p = browser(null, null).get("/licences.jsp?item=journal/j2&item=article/a1&item=article/a2");
        assertEquals("FREE[lic-guest-free FREE Free of guest]", item(p, "journal/j2"));
        assertEquals("no licence", item(p, "article/a1"));
        assertEquals("FREE[ FREE Free of guest]", item(p, "article/a2"));
    }

    @Test
    public void contractsOfTheUser() {
        assertEquals(Arrays.asList("lic-uni-contract-diag on journalj1 for diagnostics"),
                contracts(browser("uniadmin", "uni-secret").get("/licences.jsp")));
        Browser pat = browser("pat", "pat-secret");
        assertEquals(Arrays.asList("lic-pat-contract-alerts on journalj1 for alerts"), contracts(pat.get("/licences.jsp")));
        assertEquals(Arrays.asList("lic-pat-contract-alerts on journalj1 for alerts"),
                contracts(pat.get("/licences.jsp?service=alerts")));
        assertEquals(Collections.emptyList(), contracts(pat.get("/licences.jsp?service=diagnostics")));
        assertEquals(Collections.emptyList(), contracts(browser(null, null).get("/licences.jsp")));
    }

    @Test
    public void diagnosticsBlockOnlyWithItsContract() {
        // uni, signed in by IP address, holds the diagnostics contract
        assertTrue(app.browser().get("/licences.jsp").text().contains("<h2>Diagnostics</h2>"));
        assertFalse(browser(null, null).get("/licences.jsp").text().contains("<h2>Diagnostics</h2>"));
    }
}
