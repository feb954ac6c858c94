package com.bridatro.accesscontrol.web;

import com.bridatro.accesscontrol.api.util.acs.AcsLicenceComparator;
import com.bridatro.acs.api.value.Licence;
import com.bridatro.licencing.LicenceImpl;
import com.bridatro.licencing.LicenceProperties;
import com.bridatro.licencing.LicenceType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Convert raw <code>Licence</code> objects, as obtained from <code>LicenceService</code>,
 * into application <code>Licence</code> objects.
 */
public class ApplicationLicenceConverter
{
    /** Log4j facility */
    private static final Logger LOG = Logger.getLogger(ApplicationLicenceConverter.class);
    /** Type of PDA licence */
    private static final String PDA = LicenceType.PDA.toString();
    /** PDA access level */
    private static final String PDA_ACCESS = LicenceProperties.FreeLicenceType.Pda.toString();

    /**
     * Returns one application licence per ACS licence whose type converts, in iteration order.
     * Licences with an unknown type are logged and left out, so the list may be shorter than the
     * input. An empty set gives an empty list.
     */
    public static List<com.bridatro.licencing.Licence> makeApplicationLicences(Set<com.bridatro.acs.api.value.Licence> acsLicences)
    {
        // The guard skips formatting the whole set into a string when debug logging is off.
        if ( LOG.isDebugEnabled() )
        {
            LOG.log(Level.DEBUG,
                    MessageFormat.format("makeApplicationLicences({0})",acsLicences));
        }

        // Sets that already have a fixed order are used as given. Any other set is copied and
        // sorted with AcsLicenceComparator so the output order is repeatable. The caller's set is
        // left untouched.
        if (!(acsLicences instanceof SortedSet) && !(acsLicences instanceof LinkedHashSet))
        {
            List<com.bridatro.acs.api.value.Licence> lst = new ArrayList<com.bridatro.acs.api.value.Licence>(acsLicences);
            Collections.sort(lst,new AcsLicenceComparator());
            acsLicences = new LinkedHashSet<com.bridatro.acs.api.value.Licence>(lst);
        }

        List<com.bridatro.licencing.Licence> values = new ArrayList<com.bridatro.licencing.Licence>();

        for ( com.bridatro.acs.api.value.Licence l : acsLicences )
        {
            try
            {
                // This must run before l.getProperties() below. For an in-credit PDA licence it
                // adds the freeType property, which then reaches the LicenceImpl.
                LicenceType t = getLicenceType(l);
                values.add(new LicenceImpl(l.getResourceId(), l.getIdentityId(), t, l.getProperties(), l.getId()));
            } catch ( IllegalArgumentException e )
            {
                // Only this licence is dropped; the loop carries on with the rest.
                LOG.log(Level.ERROR, MessageFormat.format("Discarding licence {0} with unrecognised type {1}", l, l.getType()));
            }
        }
        return values;
    }

    /**
     * Extract the <code>LicenceType</code> from an ACS licence.
     *
     * <p>If the licence type is recorded as PDA and it is in credit, it is
     * replaced with a FREE licence type and the access level is set to PDA.
     *
     * @param lic an ACS Licence object
     * @return the <code>LicenceType</code> which may be different from
     *         that recorded in the ACS
     */
    private static LicenceType getLicenceType(com.bridatro.acs.api.value.Licence lic)
    {
        LOG.log(Level.DEBUG,
                MessageFormat.format("getLicenceType({0})", lic));
        String t = lic.getType();
        // valueOf runs before the PDA check, so an unknown type name throws
        // IllegalArgumentException to the caller.
        LicenceType type = LicenceType.valueOf(t);
        if ( PDA.equals(t) )
        {
            boolean inCredit = false;
            // A missing or unparseable balance leaves inCredit false, so the licence stays PDA.
            // The balance must be strictly positive: "0" or "-2.5" keeps PDA, while "0.01" gives
            // FREE.
            String value = lic.getProperty("pda.balance");
            if ( value != null )
            {
                try
                {
                    float balance = Float.parseFloat(value);
                    inCredit = balance > 0.0f;
                } catch ( NumberFormatException e ) {
                    LOG.log(Level.WARN, MessageFormat.format("PDA licence {0} has invalid balance", lic), e);
                }
            }
            if ( inCredit )
            {
                type = LicenceType.FREE;
                // This changes the ACS licence object that was passed in, not a copy.
                lic.setProperty("freeType",PDA_ACCESS);
            }
        }
        return type;
    }

    private ApplicationLicenceConverter() {}
}
