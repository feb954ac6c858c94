/*
 * Grants access through DefaultLicenceUpdateService, which looks up the ACS at
 * java:comp/env/ejb/Acs. javaURLContextFactory.use() must therefore run before any service is
 * built, and restore() runs after the class. setUp adds the PERSON identity granttest to the
 * shared AcsStore and tearDown removes it. The tests read back that identity's licences and the
 * store's resources to check what the grants wrote.
 */
package com.bridatro.licencing.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.text.SimpleDateFormat;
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
 * Granting access as FREE licences, as a caller does: a new service that finds the ACS
 * at java:comp/env/ejb/Acs (the stand-in naming service and ACS store).
 */
public class DefaultLicenceUpdateServiceTest {

    /**
     * All licences created here belong to this identity, so licencesOf sees only this class's
     * grants.
     */
    private static final String WHO = "granttest";
    private static final AcsStore STORE = AcsStore.getInstance();

    @BeforeClass
    public static void setUp() throws Exception {
        // Runs before any service is created, so the service's naming lookup goes to the test
        // configuration.
        javaURLContextFactory.use();
        STORE.addIdentity(new ACSIdentityValue(WHO, "Grant Test", "PERSON", "ENABLED"), null);
    }

    @AfterClass
    public static void tearDown() {
        STORE.removeIdentity(WHO);
        javaURLContextFactory.restore();
    }

    @Test
    public void batchGrantCreatesFreeLicencesWithDatesAndAllowedPropertiesOnly() throws Exception {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        Date from = fmt.parse("2025-01-01");
        Date to = fmt.parse("2099-12-31");
        Map<String, String> props = new HashMap<String, String>();
        props.put("freeType", "Free");
        props.put("originator", "shop");
        props.put("startVolume", "1");
        // This payment property is expected not to reach a FREE licence.
        props.put(LicenceServiceConstants.ITEM_PAYMENT, "5.00"); // not a FREE licence property
        LicenceUpdateService srv = new DefaultLicenceUpdateService();
        srv.addToBatch(WHO, new URI("http://example.org/content/journal/j1"), from, to, props);
        // no ACS resource has this URI yet: it is created as type + external id
        srv.addToBatch(WHO, new URI("http://example.org/content/article/granted"), from, null, props);
        // addToBatch only queues the grants. The licences are read back after grantBatchAccess.
        srv.grantBatchAccess();

        Map<String, ACSLicence> byResource = new HashMap<String, ACSLicence>();
        for (ACSLicence l : licencesOf(WHO)) {
            byResource.put(l.getResourceId(), l);
        }
        // A resource id is the type plus the last path segment: article/granted becomes
        // "articlegranted", and journal/j1 becomes "journalj1".
        assertEquals("article", STORE.getResources(new String[] { "articlegranted" })[0].getType());
        ACSLicence j1 = byResource.get("journalj1");
        assertEquals("FREE", j1.getType());
        assertEquals(from, j1.getValidFrom());
        assertEquals(to, j1.getValidTo());
        Map<String, String> expected = new HashMap<String, String>(props);
        expected.remove(LicenceServiceConstants.ITEM_PAYMENT);
        // The expected properties are freeType, originator and startVolume, which is props without
        // ITEM_PAYMENT.
        assertEquals(expected, j1.getPropertyMap());
        assertEquals(null, byResource.get("articlegranted").getValidTo());
    }

    @Test
    public void carnetTemplateIsConsumedAndAnExhaustedOneGrantsNothing() throws Exception {
        // A CARNET licence on journalj2 with exactly one remaining download serves as the
        // template.
        ACSLicenceValue carnet = new ACSLicenceValue(WHO, "journalj2", "CARNET");
        carnet.addProperty("remainingDownloads", "1");
        String carnetId = STORE.addLicence(carnet).getId();
        Map<String, String> props = new HashMap<String, String>();
        props.put(LicenceServiceConstants.TEMPLATE_LICENCE, carnetId);
        URI uri = new URI("http://example.org/content/article/a1");
        LicenceUpdateService srv = new DefaultLicenceUpdateService();

        // Counting first keeps the assertions independent of licences that the other test left on
        // the same identity.
        int before = licencesOf(WHO).length;
        srv.grantAccess(WHO, uri, new Date(), null, props);
        // One grant uses the single download, taking it from 1 to 0.
        assertEquals("0", STORE.getLicence(carnetId).getPropertyMap().get("remainingDownloads"));
        assertEquals(before + 1, licencesOf(WHO).length);
        for (ACSLicence l : licencesOf(WHO)) {
            if ("articlea1".equals(l.getResourceId())) {
                // The granted article licence lists the carnet as its first parent.
                assertEquals(carnetId, ((ACSLicenceValue) l).getParents().get(0));
            }
        }
        try {
            // With 0 downloads remaining the grant throws. Afterwards the licence count and the
            // carnet's remaining count are both unchanged.
            srv.grantAccess(WHO, uri, new Date(), null, props);
            fail("an exhausted carnet must refuse the grant");
        } catch (LicenceUpdateException e) {
            assertTrue(e.getMessage().contains("no remaining downloads"));
        }
        assertEquals(before + 1, licencesOf(WHO).length);
        assertEquals("0", STORE.getLicence(carnetId).getPropertyMap().get("remainingDownloads"));
    }

    private static ACSLicence[] licencesOf(String identityId) {
        // A matcher value with only the identity set, and no resource or type, is used to fetch
        // every licence of that identity.
        return STORE.getLicences(new DefaultACSLicenceMatcher(new ACSLicenceValue(identityId, null, null)));
    }
}
