/* Stand-in for the access control system server (ACS): in memory, one store per JVM. */
package stubs.acs;

import com.bridatro.acs.api.AcsLicenceService;
import com.ingenta.acs.core.values.ACSLicence;
import com.ingenta.acs.core.values.ACSLicenceMatcher;

/**
 * Stand-in for the ACS server's licence service in the ACS's own value types, over the one
 * {@link AcsStore} of this JVM.
 */
public class StoreAcsLicenceService implements AcsLicenceService {

    private final AcsStore store = AcsStore.getInstance();

    public ACSLicence[] getLicences(ACSLicenceMatcher matcher) {
        return store.getLicences(matcher);
    }
}
