/*
 * Checks the order in which ApplicationLicenceConverter.makeApplicationLicences returns licences
 * built from an unordered HashSet of ACS licences, and the application type each one gets. Every
 * licence shares one identity and one resource, so only the id, type, end of validity and one
 * property differ.
 */
package com.bridatro.accesscontrol.api.util.acs;

import static org.junit.Assert.assertEquals;

import com.bridatro.accesscontrol.web.ApplicationLicenceConverter;
import com.bridatro.acs.api.value.Licence;
import com.bridatro.licencing.LicenceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The order AcsLicenceComparator gives the licences ApplicationLicenceConverter converts from an
 * unordered set.
 */
public class AcsLicenceComparatorTest {

    /**
     * Builds an ACS licence for the fixed identity pat and resource journalj1. A null validTo is
     * passed through unchanged.
     */
    private static Licence licence(String id, String type, Date validTo) {
        Licence l = new Licence();
        l.setId(id);
        l.setType(type);
        l.setValidTo(validTo);
        l.setIdentityId("pat");
        l.setResourceId("journalj1");
        return l;
    }

    /**
     * Gives midnight at the start of 31 December of that year in the default time zone, so two
     * licences ending in the same year tie on validity.
     */
    private static Date endOf(int year) {
        return new GregorianCalendar(year, Calendar.DECEMBER, 31).getTime();
    }

    @Test
    public void bestFirstByTypeThenLongestValidityThenId() {
        // A HashSet has no order of its own, so the asserted order has to come from the converter.
        Set<Licence> in = new HashSet<Licence>();
        in.add(licence("c1", "CONTRACT", endOf(2030)));
        in.add(licence("k1", "CARNET", null));
        Licence pdaInCredit = licence("p0", "PDA", null);
        pdaInCredit.setProperty("pda.balance", "5");
        in.add(pdaInCredit);
        in.add(licence("p1", "PDA", null));
        in.add(licence("f3", "FREE", endOf(2027)));
        in.add(licence("f2", "FREE", endOf(2029)));
        in.add(licence("f9", "FREE", null));
        in.add(licence("f1", "FREE", endOf(2029)));

        List<String> ids = new ArrayList<String>();
        List<LicenceType> types = new ArrayList<LicenceType>();
        for (com.bridatro.licencing.Licence l : ApplicationLicenceConverter.makeApplicationLicences(in)) {
            ids.add(l.getId());
            types.add(l.getType());
        }
        // Expected order: FREE first. Within FREE, f9 has no end date and comes first. f1 and f2
        // both end in 2029, so they fall back to id order. f3 ends in 2027 and comes last. Next
        // come PDA p0 and p1, then CARNET, then CONTRACT.
        assertEquals(Arrays.asList("f9", "f1", "f2", "f3", "p0", "p1", "k1", "c1"), ids);
        // a PDA licence in credit becomes FREE, but is placed by its ACS type
        assertEquals(Arrays.asList(LicenceType.FREE, LicenceType.FREE, LicenceType.FREE, LicenceType.FREE,
                LicenceType.FREE, LicenceType.PDA, LicenceType.CARNET, LicenceType.CONTRACT), types);
    }
}
