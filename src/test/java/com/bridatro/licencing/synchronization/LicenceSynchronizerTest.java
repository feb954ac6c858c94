/*
 * Checks that licence synchronisation turns subscriptions into ACS licences in the AcsStore
 * singleton. Class setup installs the java: naming factory and adds the identity WHO, which both
 * tests use; teardown removes WHO and restores naming. The first test runs the full path through
 * DefaultSubsLoadDAO and synchronizeToAcs, then reads the results back from the store. The second
 * feeds hand-built models through an anonymous DAO and inspects the licences that getLicences
 * returns.
 */
package com.bridatro.licencing.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bridatro.licencing.naming.java.javaURLContextFactory;
import com.ingenta.acs.core.values.ACSIdentityValue;
import com.ingenta.acs.core.values.ACSLicence;
import com.ingenta.acs.core.values.ACSLicenceValue;
import com.ingenta.acs.core.values.DefaultACSLicenceMatcher;

import stubs.acs.AcsStore;

/**
 * Turning publisher subscriptions into ACS licences, as a batch caller does: the
 * DefaultSubsLoadDAO reads the models of jdbc/SubsLoad (subsload.sql) and the synchronizer finds
 * the ACS at java:comp/env/ejb/Acs (the stand-in naming service and ACS store). Then the rules of
 * the models, with models made in the test.
 */
public class LicenceSynchronizerTest {

    /**
     * The identity that owns every licence made here; the assertions read what the store holds for
     * it.
     */
    private static final String WHO = "synctest";
    private static final AcsStore STORE = AcsStore.getInstance();
    /**
     * Dates are compared as yyyy-MM-dd at local midnight, so parsed values equal validFrom and
     * validTo only when those carry no time of day.
     */
    private static final SimpleDateFormat FMT = new SimpleDateFormat("yyyy-MM-dd");

    @BeforeClass
    public static void setUp() throws Exception {
        // Must run before anything resolves java:comp/env, since the synchronizer looks up the ACS
        // through it; restore() in tearDown undoes it.
        javaURLContextFactory.use();
        STORE.addIdentity(new ACSIdentityValue(WHO, "Sync Test", "GROUP", "ENABLED"), null);
    }

    @AfterClass
    public static void tearDown() {
        STORE.removeIdentity(WHO);
        javaURLContextFactory.restore();
    }

    @Test
    public void synchronizingSubscriptionsCreatesTheirLicencesAndRemovesUnjustifiedOnes() throws Exception {
        // a licence from an earlier load that no subscription justifies any more, and one from
        // another originator that the synchronisation leaves alone
        ACSLicenceValue old = new ACSLicenceValue(WHO, "journalj1", "FREE");
        // Originator publisher puts this licence under the matcher built below, so the
        // synchronisation may delete it once no subscription justifies it.
        old.addProperty("originator", "publisher");
        old.addProperty("startDate", "2019-01-01");
        String oldId = STORE.addLicence(old).getId();
        ACSLicenceValue other = new ACSLicenceValue(WHO, "journalj1", "FREE");
        // Originator shop keeps this licence outside that matcher, so it must survive.
        other.addProperty("originator", "shop");
        String otherId = STORE.addLicence(other).getId();

        // Access dates become validFrom and validTo; content dates are expected back as the
        // startDate and endDate properties.
        Subscription byDate = sub("s1", "journalj1", "CALENDAR", "2024-01-01", "2099-12-31");
        byDate.setContentStartDate(FMT.parse("2020-01-01"));
        byDate.setContentEndDate(FMT.parse("2099-12-31"));
        // Runs from volume 10 issue 1 to volume 12 issue 12, under the VOLUME model from the seed
        // data.
        Subscription byVolume = volumes(sub("s2", "journalj2", "VOLUME", "2024-01-01", "2099-12-31"), "10", "12");
        // s3's access ended in 2020 and s4 names no model; the count of four below leaves room for
        // no licence from either.
        Subscription expired = sub("s3", "journalj2", "CALENDAR", "2020-01-01", "2020-12-31");
        Subscription noModel = sub("s4", "journalj2", "NOSUCHMODEL", "2024-01-01", "2099-12-31");

        DefaultSubsLoadDAO dao = new DefaultSubsLoadDAO();
        LicenceSynchronizer sync = new LicenceSynchronizer();
        sync.setSubsLoadDAO(dao);
        sync.setIdentity(WHO);
        sync.setSubscriptions(new Subscription[] { byDate, byVolume, expired, noModel });
        // Matcher template with identity WHO and a null resource and type, so only the originator
        // property narrows the match; synchronizeToAcs works only on licences it matches.
        ACSLicenceValue mine = new ACSLicenceValue(WHO, null, null);
        mine.addProperty("originator", "publisher");
        sync.synchronizeToAcs(new DefaultACSLicenceMatcher(mine));

        assertNull(STORE.getLicence(oldId));
        assertTrue(STORE.getLicence(otherId) != null);
        Map<String, ACSLicence> got = new HashMap<String, ACSLicence>();
        for (ACSLicence l : STORE.getLicences(new DefaultACSLicenceMatcher(mine))) {
            Map p = l.getPropertyMap();
            // Keyed by resource and kind: fastTrack when rdfType is present, otherwise freeType,
            // which is null on a main licence, giving keys such as journalj1/null and
            // journalj2/Grace.
            got.put(l.getResourceId() + "/" + (p.containsKey("rdfType") ? "fastTrack" : p.get("freeType")), l);
        }
        // The four keys are s1's main licence and s2's main, fast-track and grace licences; two
        // licences with the same key would shrink the map and also fail here.
        assertEquals(got.keySet().toString(), 4, got.size());

        ACSLicence d = got.get("journalj1/null");
        assertEquals(FMT.parse("2024-01-01"), d.getValidFrom());
        assertEquals(FMT.parse("2099-12-31"), d.getValidTo());
        assertEquals("2020-01-01", d.getPropertyMap().get("startDate"));
        assertEquals("2099-12-31", d.getPropertyMap().get("endDate"));
        assertEquals("CALENDAR", d.getPropertyMap().get("subsModel"));
        assertEquals("s1", d.getPropertyMap().get("originatorId"));

        // The volume licence carries volume and issue properties and no startDate, since s2 has no
        // content dates.
        ACSLicence v = got.get("journalj2/null");
        assertEquals(FMT.parse("2099-12-31"), v.getValidTo());
        assertEquals("10", v.getPropertyMap().get("startVolume"));
        assertEquals("12", v.getPropertyMap().get("endIssue"));
        assertFalse(v.hasProperty("startDate"));
        // The fast-track licence ends when the main volume licence does.
        assertEquals(v.getValidTo(), got.get("journalj2/fastTrack").getValidTo());
        // VOLUME has three issues of grace: 3 x 365 / 12 days, rounded up, after the end
        ACSLicence grace = got.get("journalj2/Grace");
        // Grace starts where the main licence ends. 3 x 365 / 12 = 91.25, rounded up to 92 days;
        // 2099-12-31 plus 92 days (31 in January, 28 in February 2100, 31 in March, 2 in April) is
        // 2100-04-02.
        assertEquals(FMT.parse("2099-12-31"), grace.getValidFrom());
        assertEquals(FMT.parse("2100-04-02"), grace.getValidTo());
        // Three issues past issue 12 of volume 12 wrap into volume 13 and end at issue 3; the
        // start volume stays that of the subscription.
        assertEquals("13", grace.getPropertyMap().get("endVolume"));
        assertEquals("3", grace.getPropertyMap().get("endIssue"));
        assertEquals("10", grace.getPropertyMap().get("startVolume"));
    }

    @Test
    public void rulesOfTheSubscriptionModels() throws Exception {
        // Filled by model() and handed out by the anonymous DAO, so each model put here is visible
        // to the synchronizer.
        final Map<String, SubscriptionModel> models = new HashMap<String, SubscriptionModel>();
        // a date model: without subscription access dates, access runs from today to the end of
        // the year; 10 days of grace
        SubscriptionModel year = model("YEAR", SubscriptionRangeType.Date, 10, 0, models);
        // With no access dates on the subscription, these rules give validFrom as today at 00:00
        // and validTo as the last day of the current year.
        year.setAccessStartRule(SubscriptionAccessBoundaryRule.CurrentDate);
        year.setAccessEndRule(SubscriptionAccessBoundaryRule.CurrentYear);
        // a date model must not count grace in issues
        model("BAD", SubscriptionRangeType.Date, 0, 2, models);
        // a volume/issue model with 30 days of grace (grace in issues: the first test's VOLUME model)
        model("DAYS30", SubscriptionRangeType.VolumeIssue, 30, 0, models);
        LicenceSynchronizer sync = new LicenceSynchronizer();
        // A DAO with no products and only the models above, so getLicences works from exactly
        // these rules.
        sync.setSubsLoadDAO(new SubsLoadDAO() {
            public Product[] getProducts() {
                return Product.EMPTY_ARRAY;
            }
            public Map<String, SubscriptionModel> getSubsModels() {
                return models;
            }
        });
        sync.setIdentity(WHO);

        ACSLicence[] lic = sync.getLicences(new Subscription[] {
            new Subscription("y", "journalj1", "publisher", "YEAR") });
        // A main licence plus a grace licence; the grace licence is the one that has freeType.
        assertEquals(2, lic.length);
        ACSLicence main = lic[0].hasProperty("freeType") ? lic[1] : lic[0];
        ACSLicence grace = lic[0].hasProperty("freeType") ? lic[0] : lic[1];
        Calendar today = Calendar.getInstance();
        Calendar to = Calendar.getInstance();
        to.setTime(main.getValidTo());
        assertEquals(today.get(Calendar.YEAR), to.get(Calendar.YEAR));
        // getActualMaximum gives 365 or 366, so this pins validTo to the last day of the current
        // year.
        assertEquals(today.getActualMaximum(Calendar.DAY_OF_YEAR), to.get(Calendar.DAY_OF_YEAR));
        assertEquals(FMT.format(today.getTime()) + " 00:00", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(main.getValidFrom()));
        assertFalse(main.hasProperty("startDate")); // no content dates given, none made up
        // Grace adds the model's 10 days to the main licence's end, e.g. 31 December becomes 10
        // January of the next year, in both validTo and the endDate property.
        to.add(Calendar.DAY_OF_MONTH, 10);
        assertEquals(FMT.format(to.getTime()), FMT.format(grace.getValidTo()));
        assertEquals(FMT.format(to.getTime()), grace.getPropertyMap().get("endDate"));

        try {
            // The Date model with 2 grace issues must make building licences throw
            // LicenceSynchronizationException.
            sync.getLicences(new Subscription[] { sub("b", "journalj1", "BAD", "2024-01-01", "2099-12-31") });
            fail("grace in issues on a date model must be refused");
        } catch (LicenceSynchronizationException e) {
            // expected
        }

        // 30 days of grace on a volume/issue model end one issue after issue 12 of volume 12, at
        // 13/1.
        assertEquals("13/1", graceEnd(sync, "DAYS30"));
    }

    /** End volume/issue of the grace licence of a subscription to volumes 10 to 12 (12 issues). */
    private static String graceEnd(LicenceSynchronizer sync, String model) throws Exception {
        Subscription s = volumes(sub("g", "journalj2", model, "2024-01-01", "2099-12-31"), "10", "12");
        for (ACSLicence l : sync.getLicences(new Subscription[] { s })) {
            if ("Grace".equals(l.getPropertyMap().get("freeType"))) {
                return l.getPropertyMap().get("endVolume") + "/" + l.getPropertyMap().get("endIssue");
            }
        }
        return null;
    }

    private static SubscriptionModel model(String name, SubscriptionRangeType range, int days, int issues,
            Map<String, SubscriptionModel> models) {
        // Sets the range type and both grace measures, then registers the model by name so
        // subscriptions can refer to it.
        SubscriptionModel m = new SubscriptionModel(name);
        m.setRangeType(range);
        m.setGraceDuration(days);
        m.setGraceIssues(issues);
        models.put(name, m);
        return m;
    }

    private static Subscription sub(String id, String resourceId, String model, String from, String to)
            throws Exception {
        // Every subscription gets originator publisher, the originator the first test's matcher
        // selects.
        Subscription s = new Subscription(id, resourceId, "publisher", model);
        s.setAccessStartDate(FMT.parse(from));
        s.setAccessEndDate(FMT.parse(to));
        return s;
    }

    /**
     * Content always runs from issue 1 of the start volume to issue 12 of the end volume.
     */
    private static Subscription volumes(Subscription s, String startVolume, String endVolume) {
        s.setContentStartVolume(startVolume);
        s.setContentStartIssue("1");
        s.setContentEndVolume(endVolume);
        s.setContentEndIssue("12");
        return s;
    }
}
