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

import com.bridatro.test.Accounts;
import com.bridatro.test.Browser;
import com.bridatro.test.Browser.Page;
import com.bridatro.test.WebAppServer;
import com.ingenta.acs.core.values.ACSLicenceValue;

import stubs.acs.AcsStore;

/**
 * A block shown only when authorised, the licences of each item and the user's CONTRACT licences on
 * /licences.jsp.
 */
public class LicencePageTest {

    private static final String J2 = "http://example.org/content/journal/j2";

    private final WebAppServer app = WebAppServer.get();

    /** This test's own person, tagreader / tagreader-secret, whose PDA licence on journal j2 has no balance left. */
    @BeforeClass
    public static void addReader() throws Exception {
        if (Accounts.add("tagreader", "Tag Reader", "PERSON")) {
            ACSLicenceValue pda = new ACSLicenceValue(null, "tagreader", "journalj2", "PDA", "ENABLED");
            pda.addProperty("pda.balance", "0");
            AcsStore.getInstance().addLicence(pda);
        }
    }

    /** A new browser with the guest sign-in alone. */
    private Browser guest() {
        Browser b = app.browser();
        b.get("/signout");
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
        Page p = app.browser("tagreader", "tagreader-secret").get("/licences.jsp?item=journal/j2&item=" + J2 + "&item=article/a2");
        for (String id : new String[] { "journal/j2", J2 }) {
            String licences = item(p, id);
            assertTrue(licences, licences.startsWith("FREE[lic-guest-free FREE Free of guest][lic-uni-pda FREE Pda of uni]"));
            assertTrue(licences, licences.matches(".*\\[\\S+ PDA of tagreader\\].*"));
        }
        assertEquals("FREE[ FREE Free of guest]", item(p, "article/a2"));

        assertEquals("no licence", item(guest().get("/licences.jsp?item=article/a1"), "article/a1"));
    }

    @Test
    public void contractsOfTheUser() {
        Browser pat = app.browser("pat", "pat-secret");
        assertEquals(Arrays.asList("lic-pat-contract-alerts on journalj1 for alerts"), contracts(pat.get("/licences.jsp")));
        assertEquals(Arrays.asList("lic-pat-contract-alerts on journalj1 for alerts"),
                contracts(pat.get("/licences.jsp?service=alerts")));
        assertEquals(Collections.emptyList(), contracts(pat.get("/licences.jsp?service=diagnostics")));
    }

    @Test
    public void diagnosticsBlockOnlyWithItsContract() {
        // uni, signed in by IP address, holds the diagnostics contract
        assertTrue(app.browser().get("/licences.jsp").text().contains("<h2>Diagnostics</h2>"));
        assertFalse(guest().get("/licences.jsp").text().contains("<h2>Diagnostics</h2>"));
    }
}
