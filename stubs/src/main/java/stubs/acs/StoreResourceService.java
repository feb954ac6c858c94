/* Stand-in for the access control system server (ACS): in memory, one store per JVM. */
package stubs.acs;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import com.bridatro.acs.api.ResourceService;
import com.bridatro.acs.api.value.Resource;
import com.bridatro.acs.api.value.ResourceState;
import com.ingenta.acs.core.values.ACSResource;
import com.ingenta.acs.exception.AcsException;

/**
 * Stand-in for the ACS server's resource service over the one {@link AcsStore} of this JVM;
 * hands out copies. A resource's URI is the base URI of its type, "/", and its external id.
 */
public class StoreResourceService implements ResourceService {

    private final AcsStore store = AcsStore.getInstance();

    public Resource getResource(String id) {
        ACSResource r = store.getResources(new String[] {id})[0];
        return r == null ? null : resource(r);
    }

    public URI getBaseURI(String type) {
        try {
            return store.getBaseURIForResourceType(type);
        } catch (AcsException e) {
            return null;
        }
    }

    public Set<Resource> getResources(URI uri) {
        Set<Resource> found = new LinkedHashSet<Resource>();
        for (ACSResource r : store.getResources(uri)) {
            found.add(resource(r));
        }
        return found;
    }

    /** The parents, their parents and so on, each once. */
    public Set<Resource> getAncestors(String id) {
        Set<Resource> found = new LinkedHashSet<Resource>();
        synchronized (store) {
            Set<String> seen = new HashSet<String>();
            Deque<String> todo = new ArrayDeque<String>(store.getResourceParentIds(id));
            while (!todo.isEmpty()) {
                String parent = todo.poll();
                if (seen.add(parent)) {
                    Resource r = getResource(parent);
                    if (r != null) {
                        found.add(r);
                    }
                    todo.addAll(store.getResourceParentIds(parent));
                }
            }
        }
        return found;
    }

    private Resource resource(ACSResource a) {
        Resource r = new Resource();
        r.setId(a.getId());
        r.setType(a.getType());
        r.setURI(URI.create(getBaseURI(a.getType()) + "/" + a.getExternalId()));
        r.setDescription(store.getResourceDescription(a.getId()));
        r.setState("ENABLED".equals(a.getState()) ? ResourceState.ENABLED : ResourceState.DISABLED);
        return r;
    }
}
