/* Stand-in for the access control system server (ACS): in memory, one store per JVM. */
package stubs.acs;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.bridatro.acs.api.LicenceService;
import com.bridatro.acs.api.value.Licence;
import com.bridatro.acs.api.value.LicenceState;
import com.bridatro.acs.api.value.query.CombinationLicenceQuery;
import com.ingenta.acs.core.values.ACSLicence;

/**
 * Stand-in for the ACS server's licence service: evaluates licence queries over the one
 * {@link AcsStore} of this JVM and hands out copies. A licence is valid on every moment of the
 * day of its {@code validTo} (licence dates are kept as days). A state the API enum does not
 * name is handed out as DISABLED.
 */
public class StoreLicenceService implements LicenceService {

    private final AcsStore store = AcsStore.getInstance();

    public Set<Licence> query(CombinationLicenceQuery q) {
        if (q == null) {
            throw new IllegalArgumentException("no licence query given");
        }
        Set<Licence> found = new LinkedHashSet<Licence>();
        for (ACSLicence a : store.getLicences(l -> true)) {
            Licence l = licence(a);
            if (in(q.getIdentityIds(), l.getIdentityId()) && in(q.getResourceIds(), l.getResourceId())
                    && in(q.getTypes(), l.getType()) && in(q.getStates(), l.getState())
                    && validOn(l, q.getDate())) {
                found.add(l);
            }
        }
        return found;
    }

    /** A null set is no condition; an empty one matches nothing. */
    private static <T> boolean in(Set<T> set, T value) {
        return set == null || set.contains(value);
    }

    private static boolean validOn(Licence l, Date d) {
        return d == null || ((l.getValidFrom() == null || !d.before(l.getValidFrom()))
                && (l.getValidTo() == null || !day(d).after(day(l.getValidTo()))));
    }

    private static Date day(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    @SuppressWarnings("unchecked")
    private static Licence licence(ACSLicence a) {
        Licence l = new Licence();
        l.setId(a.getId());
        l.setIdentityId(a.getIdentityId());
        l.setResourceId(a.getResourceId());
        l.setType(a.getType());
        l.setState("ENABLED".equals(a.getState()) ? LicenceState.ENABLED : LicenceState.DISABLED);
        l.setValidFrom(a.getValidFrom());
        l.setValidTo(a.getValidTo());
        l.getProperties().putAll((Map<String, String>) a.getPropertyMap());
        return l;
    }
}
