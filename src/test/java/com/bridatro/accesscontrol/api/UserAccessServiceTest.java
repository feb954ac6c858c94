/*
 * Checks which licences the user access service counts as valid or rejected for an article. It
 * runs CheckAccessTermsAction for one identity, acting as the "uni" subject, and compares licence
 * ids in order. The factory methods wire the access and authorization services, with metastore
 * discovery listed before ACS discovery, and DefaultAuthorizationServiceTest reuses them along
 * with subjectOf. The second test adds its own identity and licences to the shared AcsStore
 * instance, and removes that identity in a finally block so later tests find the seeded data as
 * before.
 */
package com.bridatro.accesscontrol.api;

import static org.junit.Assert.assertEquals;

import com.bridatro.accesscontrol.api.util.CompoundResourceDiscoveryService;
import com.bridatro.accesscontrol.api.util.acs.AcsLicensableResourceDiscoveryService;
import com.bridatro.accesscontrol.api.util.metastore.MetastoreLicensableResourceDiscoveryService;
import com.bridatro.accesscontrol.jaas.acs.PrincipalFactory;
import com.bridatro.accesscontrol.web.action.CheckAccessTermsAction;
import com.bridatro.acs.api.value.Licence;
import com.bridatro.authentication.login.user.DefaultAuthenticatedSubject;
import com.ingenta.acs.core.values.ACSIdentityValue;
import com.ingenta.acs.core.values.ACSLicence;
import com.ingenta.acs.core.values.ACSLicenceValue;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.Subject;

import org.junit.Test;

import stubs.acs.AcsStore;
import stubs.acs.StoreIdentityService;
import stubs.acs.StoreLicenceService;
import stubs.acs.StoreResourceService;
import stubs.metastore.MetastoreConnectionFactory;

/**
 * The licences UserAccessService reports valid or rejected for an item, through the diagnostics
 * action (CheckAccessTermsAction), over the seeded stand-ins: the metastore finds what an item is
 * part of, the ACS store the resources and licences.
 */
public class UserAccessServiceTest {

    private static final String ARTICLE = "http://example.org/content/article/";

    /** The access service as the program wires it: metastore, then ACS resource discovery. */
    static com.bridatro.accesscontrol.web.UserAccessService newUserAccessService() {
        MetastoreLicensableResourceDiscoveryService metastore = new MetastoreLicensableResourceDiscoveryService();
        metastore.setMetastoreConnectionFactory(new MetastoreConnectionFactory());
        AcsLicensableResourceDiscoveryService acs = new AcsLicensableResourceDiscoveryService();
        acs.setResourceService(new StoreResourceService());
        CompoundResourceDiscoveryService discovery = new CompoundResourceDiscoveryService();
        // The compound receives its delegates in this list order: metastore first, then ACS.
        discovery.setDelegates(Arrays.<ResourceDiscoveryService>asList(metastore, acs));
        com.bridatro.accesscontrol.web.UserAccessService srv = new com.bridatro.accesscontrol.web.UserAccessService();
        srv.setResourceDiscoveryService(discovery);
        // The licence service reads its licences from the same AcsStore that the second test adds
        // to.
        srv.setLicenceService(new StoreLicenceService());
        return srv;
    }

    /** The authorization service as the program wires it. */
    static DefaultAuthorizationService newAuthorizationService() {
        DefaultAuthorizationService srv = new DefaultAuthorizationService();
        srv.setLicenceService(new StoreLicenceService());
        // Each call builds a new user access service, so the authorization service shares none
        // with other callers.
        srv.setUserAccessService(newUserAccessService());
        return srv;
    }

    /** A session subject signed in as the ACS identities. */
    static DefaultAuthenticatedSubject subjectOf(String... identityIds) {
        // All principals go into one Subject, so several ids sign in together; with no ids the
        // subject has no principals.
        Subject subject = new Subject();
        for (String id : identityIds) {
            // Each id is looked up through a new StoreIdentityService and turned into an
            // application identity principal.
            subject.getPrincipals().add(PrincipalFactory.buildApplicationIdentity(new StoreIdentityService().getIdentity(id)));
        }
        return new DefaultAuthenticatedSubject(subject);
    }

    /** Runs the diagnostics for an identity and an article, as the institution's administrator. */
    private static CheckAccessTermsAction check(String identityId, String article) {
        CheckAccessTermsAction action = new CheckAccessTermsAction();
        action.setAuthorizationService(newAuthorizationService());
        // The acting subject is always "uni", whichever identity is being checked.
        action.setSubject(subjectOf("uni"));
        action.setUserAccessService(newUserAccessService());
        action.setItemId(URI.create(ARTICLE + article));
        action.setIdentityId(new String[] {identityId});
        // The action must return "success" before its licence lists are read; any other result
        // fails the test here.
        assertEquals("success", action.execute());
        return action;
    }

    /**
     * Keeps the licences' order, so the assertions also check the order in which the action lists
     * them.
     */
    private static List<String> ids(List<Licence> licences) {
        List<String> ids = new ArrayList<String>();
        for (Licence l : licences) {
            ids.add(l.getId());
        }
        return ids;
    }

    @Test
    public void licenceIsValidOnlyForItemsWithinItsContentBounds() {
        // volumes 1 to 3 of journal j1: a1 is in volume 1, a3 in volume 4
        CheckAccessTermsAction a1 = check("pat", "a1");
        // a1 lies in volume 1, inside bounds 1 to 3, so the subscription licence is valid
        // alongside the other two and nothing is rejected.
        assertEquals(Arrays.asList("lic-pat-sub", "lic-pat-carnet", "lic-pat-contract-alerts"), ids(a1.getLicences()));
        assertEquals(Collections.emptyList(), ids(a1.getRejectedLicences()));
        CheckAccessTermsAction a3 = check("pat", "a3");
        assertEquals(Arrays.asList("lic-pat-carnet", "lic-pat-contract-alerts"), ids(a3.getLicences()));
        // a3 lies in volume 4, outside the bounds, so only lic-pat-sub moves to the rejected list.
        assertEquals(Arrays.asList("lic-pat-sub"), ids(a3.getRejectedLicences()));

        // published 2020-01-01 to 2021-12-31 in journal j2: b1 on 2021-05-01, b2 on 2023-02-01
        CheckAccessTermsAction b1 = check("pat", "b1");
        assertEquals(Arrays.asList("lic-pat-exsub"), ids(b1.getLicences()));
        assertEquals(Collections.emptyList(), ids(b1.getRejectedLicences()));
        CheckAccessTermsAction b2 = check("pat", "b2");
        assertEquals(Collections.emptyList(), ids(b2.getLicences()));
        // b2 is dated 2023-02-01, after the licence's range ends on 2021-12-31, so lic-pat-exsub
        // is rejected and nothing is valid.
        assertEquals(Arrays.asList("lic-pat-exsub"), ids(b2.getRejectedLicences()));
    }

    @Test
    public void licenceCountsOnlyWhileItsValidityLasts() throws Exception {
        AcsStore store = AcsStore.getInstance();
        // The 24L makes the arithmetic long, giving 86,400,000 ms per day; 30 * day is
        // 2,592,000,000, which would overflow an int.
        long day = 24L * 60 * 60 * 1000;
        Date now = new Date();
        store.addIdentity(new ACSIdentityValue("uastest-reader", "Test Reader", "PERSON", "ENABLED"), null);
        try {
            // the service asks for the licences valid now (the store applies the dates)
            store.addLicence(licence(new Date(now.getTime() - 30 * day), new Date(now.getTime() - 2 * day)));
            // The current licence runs from 30 days ago to 30 days ahead, so it covers now.
            ACSLicence current = store.addLicence(licence(new Date(now.getTime() - 30 * day), new Date(now.getTime() + 30 * day)));

            CheckAccessTermsAction a1 = check("uastest-reader", "a1");
            // Only the current licence is valid, and the expired one is not rejected either, since
            // the service never receives it.
            assertEquals(Arrays.asList(current.getId()), ids(a1.getLicences()));
            assertEquals(Collections.emptyList(), ids(a1.getRejectedLicences()));
        } finally {
            // The identity is removed even when an assertion fails, keeping the shared store as
            // the other tests expect.
            store.removeIdentity("uastest-reader");
        }
    }

    private static ACSLicenceValue licence(Date from, Date to) {
        ACSLicenceValue l = new ACSLicenceValue("uastest-reader", "journalj1", "CARNET");
        // The validity window comes only from the two given dates.
        l.setValidFrom(from);
        l.setValidTo(to);
        return l;
    }
}
