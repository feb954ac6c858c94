/* Stand-in for the access control system server (ACS): in memory, one store per JVM. */
package stubs.acs;

import java.rmi.RemoteException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.bridatro.acs.api.IdentityService;
import com.bridatro.acs.api.value.AuthenticatedIdentity;
import com.bridatro.acs.api.value.Identity;
import com.bridatro.acs.api.value.IdentityState;
import com.bridatro.acs.api.value.Login;
import com.bridatro.acs.api.value.LoginState;
import com.bridatro.acs.api.value.query.AuthenticationQuery;
import com.bridatro.acs.api.value.query.AxisIdentityQuery;
import com.bridatro.acs.api.value.query.CompoundIdentityQuery;
import com.bridatro.acs.api.value.query.CredentialQuery;
import com.bridatro.acs.api.value.query.ExternalIdCredentialQuery;
import com.bridatro.acs.api.value.query.IPv4AddressCredentialQuery;
import com.bridatro.acs.api.value.query.IdentityQuery;
import com.bridatro.acs.api.value.query.RefererCredentialQuery;
import com.bridatro.acs.api.value.query.SimpleIdentityQuery;
import com.bridatro.acs.api.value.query.UsernamePasswordCredentialQuery;
import com.ingenta.acs.core.values.ACSIdentity;
import com.ingenta.acs.core.values.ACSIdentityValue;
import com.ingenta.acs.core.values.ACSLogin;
import com.ingenta.acs.exception.AcsException;
import com.ingenta.acs.util.IPUtils;

/**
 * Stand-in for the ACS server's identity service: evaluates every kind of identity query over
 * the one {@link AcsStore} of this JVM and hands out copies. Usernames are compared ignoring
 * case (sign-in lower-cases them, registration keeps them as typed). A state the API enums do
 * not name (such as REJECTED) is handed out as DISABLED.
 */
public class StoreIdentityService implements IdentityService {

    private final AcsStore store = AcsStore.getInstance();

    public Set<Identity> query(IdentityQuery query) {
        synchronized (store) {
            return evaluate(query);
        }
    }

    public Set<Login> getLogins(Identity identity) {
        String id = identity.getId();
        Set<Login> found = new LinkedHashSet<Login>();
        for (ACSLogin l : store.getLogins(l -> l.getACSIdentity().equalsIgnoreCase(id))) {
            found.add(login(l));
        }
        return found;
    }

    public Identity getIdentity(String id) {
        ACSIdentity i = store.getIdentity(id, false);
        return i == null ? null : identity(i);
    }

    public void updateIdentity(Identity value, String id) throws RemoteException {
        ACSIdentityValue v = new ACSIdentityValue(id, value.getName(), value.getType(),
                value.getState() == null ? null : value.getState().name());
        v.setPropertyMap(value.getProperties());
        try {
            store.updateIdentity(v);
        } catch (AcsException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    private Set<Identity> evaluate(IdentityQuery q) {
        if (q instanceof CompoundIdentityQuery) {
            CompoundIdentityQuery c = (CompoundIdentityQuery) q;
            List<Set<Identity>> results = new ArrayList<Set<Identity>>();
            for (IdentityQuery condition : c.getConditions()) {
                results.add(evaluate(condition));
            }
            return c.combineResults(results);
        } else if (q instanceof SimpleIdentityQuery) {
            return byExample(((SimpleIdentityQuery) q).getQuery());
        } else if (q instanceof AuthenticationQuery) {
            return byLogin(((AuthenticationQuery) q).getLoginQuery());
        } else if (q instanceof CredentialQuery) {
            return byCredential((CredentialQuery) q);
        } else if (q instanceof AxisIdentityQuery) {
            return alongAxis((AxisIdentityQuery) q);
        }
        throw new IllegalArgumentException("not an identity query the ACS knows: " + q);
    }

    /** Identities whose fields and properties equal those set in the template. */
    private Set<Identity> byExample(Identity t) {
        Set<Identity> found = new LinkedHashSet<Identity>();
        for (ACSIdentity i : store.getIdentities(i -> true)) {
            boolean match = (t.getId() == null || t.getId().equalsIgnoreCase(i.getId()))
                    && (t.getName() == null || t.getName().equals(i.getName()))
                    && (t.getType() == null || t.getType().equals(i.getType()))
                    && (t.getState() == null || t.getState().name().equals(i.getState()));
            for (Map.Entry<String, String> e : t.getProperties().entrySet()) {
                match &= e.getValue() != null && e.getValue().equals(i.getPropertyMap().get(e.getKey()));
            }
            if (match) {
                found.add(identity(i));
            }
        }
        return found;
    }

    /** The owners of the logins whose id, context, username and state equal those set in the template. */
    private Set<Identity> byLogin(Login t) {
        Set<Identity> found = new LinkedHashSet<Identity>();
        for (ACSLogin l : store.getLogins(l -> true)) {
            if ((t.getId() == null || t.getId().equals(l.getId()))
                    && (t.getContext() == null || t.getContext().equals(l.getContext()))
                    && (t.getUsername() == null || t.getUsername().equalsIgnoreCase(l.getUsername()))
                    && (t.getState() == null || t.getState().name().equals(l.getState()))) {
                ACSIdentity owner = store.getIdentity(l.getACSIdentity(), false);
                if (owner != null) {
                    found.add(new AuthenticatedIdentity(identity(owner), login(l)));
                }
            }
        }
        return found;
    }

    /** One authenticated identity per ENABLED identity with an ENABLED login accepting the credential. */
    private Set<Identity> byCredential(CredentialQuery q) {
        Map<String, Identity> found = new LinkedHashMap<String, Identity>();
        for (ACSLogin l : store.getLogins(l -> "ENABLED".equals(l.getState())
                && (q.getContext() == null || q.getContext().equals(l.getContext())))) {
            String key = l.getACSIdentity().toLowerCase();
            if (found.containsKey(key) || !accepts(q, l)) {
                continue;
            }
            ACSIdentity owner = store.getIdentity(l.getACSIdentity(), false);
            if (owner != null && "ENABLED".equals(owner.getState())) {
                found.put(key, new AuthenticatedIdentity(identity(owner), login(l)));
            }
        }
        return new LinkedHashSet<Identity>(found.values());
    }

    private boolean accepts(CredentialQuery q, ACSLogin l) {
        if (q instanceof UsernamePasswordCredentialQuery) {
            UsernamePasswordCredentialQuery u = (UsernamePasswordCredentialQuery) q;
            return u.getUsername() != null && u.getPassword() != null
                    && u.getUsername().equalsIgnoreCase(l.getUsername())
                    && store.verifyLoginPassword(l.getId(), new String(u.getPassword()));
        } else if (q instanceof ExternalIdCredentialQuery) {
            String externalId = ((ExternalIdCredentialQuery) q).getExternalId();
            return externalId != null && externalId.equals(l.getExternalId());
        } else if (q instanceof IPv4AddressCredentialQuery) {
            int[] address = ((IPv4AddressCredentialQuery) q).getIpAddress();
            if (address == null || address.length != 4 || l.getIPAddressRange() == null) {
                return false;
            }
            int[][] range = IPUtils.parseIPRange(l.getIPAddressRange());
            for (int i = 0; i < 4; i++) {
                if (address[i] < range[0][i] || address[i] > range[1][i]) {
                    return false;
                }
            }
            return true;
        } else if (q instanceof RefererCredentialQuery) {
            String referer = ((RefererCredentialQuery) q).getReferer();
            String url = l.getReferringURL();
            return referer != null && url != null && referer.toLowerCase().startsWith(url.toLowerCase());
        }
        throw new IllegalArgumentException("not a credential query the ACS knows: " + q);
    }

    /** The identities reached from the origins along the axis (ancestor, the only one), transitively, each once. */
    private Set<Identity> alongAxis(AxisIdentityQuery q) {
        if (q.getAxis() == null) {
            throw new IllegalArgumentException("no axis given: " + q);
        }
        Set<Identity> found = new LinkedHashSet<Identity>();
        Set<String> seen = new HashSet<String>();
        Deque<String> todo = new ArrayDeque<String>();
        for (Identity origin : q.getOriginIdentities()) {
            todo.addAll(store.getParentIds(origin.getId()));
        }
        while (!todo.isEmpty()) {
            String id = todo.poll();
            if (seen.add(id.toLowerCase())) {
                ACSIdentity i = store.getIdentity(id, false);
                if (i != null) {
                    found.add(identity(i));
                }
                todo.addAll(store.getParentIds(id));
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static Identity identity(ACSIdentity a) {
        Identity i = new Identity();
        i.setId(a.getId());
        i.setName(a.getName());
        i.setType(a.getType());
        i.setState("ENABLED".equals(a.getState()) ? IdentityState.ENABLED : IdentityState.DISABLED);
        i.getProperties().putAll(a.getPropertyMap());
        return i;
    }

    private static Login login(ACSLogin a) {
        Login l = new Login();
        l.setId(a.getId());
        l.setContext(a.getContext());
        l.setUsername(a.getUsername());
        l.setState("ENABLED".equals(a.getState()) ? LoginState.ENABLED : LoginState.DISABLED);
        for (Object e : a.getPropertyMap().entrySet()) {
            Map.Entry<?, ?> en = (Map.Entry<?, ?>) e;
            l.setProperty((String) en.getKey(), (String) en.getValue());
        }
        return l;
    }
}
