package com.bridatro.accesscontrol.api.util.acs;

import com.bridatro.acs.api.value.Licence;
import com.bridatro.licencing.LicenceType;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * Orders ACS licences best first:
 * <ol>
 * <li>by type, in the order of {@link LicenceType} (FREE, PDA, CARNET, CONTRACT), then types the
 * application does not know, by name, then licences without a type;</li>
 * <li>the licence valid for longer first: open-ended ones, then by later end of validity;</li>
 * <li>by id, licences without an id last.</li>
 * </ol>
 * Licences with equal ids compare as 0, as they are equal.
 */
public class AcsLicenceComparator implements Comparator<Licence>, Serializable
{
    private static final long serialVersionUID = 1L;

    public AcsLicenceComparator()
    {
    }

    @Override
    public int compare(Licence l1, Licence l2)
    {
        int c = compareTypes(l1.getType(), l2.getType());
        if ( c == 0 )
        {
            c = compareValidTo(l1.getValidTo(), l2.getValidTo());
        }
        if ( c == 0 )
        {
            c = compareNullsLast(l1.getId(), l2.getId());
        }
        return c;
    }

    /**
     * Known types by preference, then unknown ones by name, then none.
     */
    private static int compareTypes(String t1, String t2)
    {
        int r1 = rank(t1);
        int r2 = rank(t2);
        int c = Integer.compare(r1, r2);
        if ( c == 0 && r1 == LicenceType.values().length )
        {
            c = t1.compareTo(t2);
        }
        return c;
    }

    /**
     * @return the preference of a type: the ordinal of a known type, then one rank for every
     *         unknown type, then one for no type
     */
    private static int rank(String type)
    {
        LicenceType[] known = LicenceType.values();
        if ( type == null )
        {
            return known.length + 1;
        }
        for ( LicenceType t : known )
        {
            if ( t.name().equals(type) )
            {
                return t.ordinal();
            }
        }
        return known.length;
    }

    /**
     * Open-ended (null) first, then later dates first.
     */
    private static int compareValidTo(Date d1, Date d2)
    {
        int c;
        if ( d1 == null || d2 == null )
        {
            c = ( d1 == null ) ? ( ( d2 == null ) ? 0 : -1 ) : 1;
        } else {
            c = d2.compareTo(d1);
        }
        return c;
    }

    private static int compareNullsLast(String s1, String s2)
    {
        int c;
        if ( s1 == null || s2 == null )
        {
            c = ( s1 == null ) ? ( ( s2 == null ) ? 0 : 1 ) : -1;
        } else {
            c = s1.compareTo(s2);
        }
        return c;
    }
}
