/* Stand-in for the access control system server (ACS): in memory, one store per JVM. */
package stubs.acs;

import com.bridatro.acs.api.AcsIdentityService;
import com.ingenta.acs.core.values.ACSIdentity;
import com.ingenta.acs.exception.AcsException;

/**
 * Stand-in for the ACS server's identity service in the ACS's own value types, over the one
 * {@link AcsStore} of this JVM.
 */
public class StoreAcsIdentityService implements AcsIdentityService {

    private final AcsStore store = AcsStore.getInstance();

    public ACSIdentity getIdentity(String id) {
        return store.getIdentity(id);
    }

    public void updateIdentity(ACSIdentity identity) throws AcsException {
        store.updateIdentity(identity);
    }
}
