/* Stand-in for the access control system server (ACS): in memory, one store per JVM. */
package stubs.acs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;

import org.apache.log4j.Logger;

import com.ingenta.acs.core.interfaces.Acs;
import com.ingenta.acs.core.values.ACSExtendedLoginValue;
import com.ingenta.acs.core.values.ACSIdentity;
import com.ingenta.acs.core.values.ACSIdentityMatcher;
import com.ingenta.acs.core.values.ACSIdentityValue;
import com.ingenta.acs.core.values.ACSLicence;
import com.ingenta.acs.core.values.ACSLicenceMatcher;
import com.ingenta.acs.core.values.ACSLicenceValue;
import com.ingenta.acs.core.values.ACSLogin;
import com.ingenta.acs.core.values.ACSLoginMatcher;
import com.ingenta.acs.core.values.ACSLoginValue;
import com.ingenta.acs.core.values.ACSResource;
import com.ingenta.acs.core.values.ACSResourceValue;
import com.ingenta.acs.exception.AcsException;

/**
 * Stand-in for the access control system server (ACS): the one in-memory store of identities,
 * logins, resource types, resources and licences of this JVM, loaded from the seed file
 * {@code /stubs/acs/acs-seed.txt} on the class path. It serves the {@link Acs} session bean
 * interface itself ({@code remove()} does nothing, the object stays usable), and the facades of
 * the ACS service API in this package work on the same data. Values go in and out as copies.
 */
public final class AcsStore implements Acs {

    private static final Logger LOG = Logger.getLogger(AcsStore.class);

    static final String SEED = "/stubs/acs/acs-seed.txt";

    private static final AcsStore INSTANCE = new AcsStore(SEED);

    /** Identities keyed by lower-case id, so ids are unique ignoring case. */
    private final Map<String, ACSIdentityValue> identities = new LinkedHashMap<String, ACSIdentityValue>();
    /** Parent identity ids, keyed by lower-case identity id. */
    private final Map<String, List<String>> identityParents = new HashMap<String, List<String>>();
    private final Map<String, ACSExtendedLoginValue> logins = new LinkedHashMap<String, ACSExtendedLoginValue>();
    private final Map<String, URI> resourceTypes = new LinkedHashMap<String, URI>();
    private final Map<String, ACSResourceValue> resources = new LinkedHashMap<String, ACSResourceValue>();
    private final Map<String, String> resourceDescriptions = new HashMap<String, String>();
    private final Map<String, List<String>> resourceParents = new HashMap<String, List<String>>();
    private final Map<String, ACSLicenceValue> licences = new LinkedHashMap<String, ACSLicenceValue>();
    private int lastId = 0;

    private AcsStore(String seed) {
        try {
            load(seed);
        } catch (Exception e) {
            throw new IllegalStateException("unable to load the ACS seed " + seed, e);
        }
    }

    /** The store of this JVM. */
    public static AcsStore getInstance() {
        return INSTANCE;
    }

    /*
     * Identities
     */

    public ACSIdentity getIdentity(String identityId) {
        return getIdentity(identityId, true);
    }

    public synchronized ACSIdentity getIdentity(String identityId, boolean withLogins) {
        ACSIdentityValue rec = identityId == null ? null : identities.get(key(identityId));
        return rec == null ? null : copy(rec, withLogins);
    }

    public synchronized ACSIdentity[] getIdentities(ACSIdentityMatcher m) {
        List<ACSIdentity> found = new ArrayList<ACSIdentity>();
        for (ACSIdentityValue rec : identities.values()) {
            if (m.matches(rec)) {
                found.add(copy(rec, false));
            }
        }
        return found.toArray(new ACSIdentity[found.size()]);
    }

    public synchronized ACSIdentity[] getIdentitiesForLogins(ACSLoginMatcher m) {
        Set<String> owners = new LinkedHashSet<String>();
        for (ACSExtendedLoginValue l : logins.values()) {
            if (m.matches(l)) {
                owners.add(key(l.getACSIdentity()));
            }
        }
        List<ACSIdentity> found = new ArrayList<ACSIdentity>();
        for (String id : owners) {
            ACSIdentityValue rec = identities.get(id);
            if (rec != null) {
                found.add(copy(rec, false));
            }
        }
        return found.toArray(new ACSIdentity[found.size()]);
    }

    public synchronized ACSIdentity[] getIdentitiesForProperty(String name, String value, int max)
            throws AcsException {
        if (name == null) {
            throw new AcsException("No property name given.");
        }
        List<ACSIdentity> found = new ArrayList<ACSIdentity>();
        for (ACSIdentityValue rec : identities.values()) {
            if (max > 0 && found.size() >= max) {
                break;
            }
            Object v = rec.getPropertyMap().get(name);
            if (v != null && value != null && value.equalsIgnoreCase(v.toString())) {
                found.add(copy(rec, false));
            }
        }
        return found.toArray(new ACSIdentity[found.size()]);
    }

    /**
     * Stores a new identity, under a new id when it has none, below the given parent (may be
     * null), and returns it. For the stand-ins that register users over this store.
     */
    public synchronized ACSIdentity addIdentity(ACSIdentity identity, String parentId) throws AcsException {
        String id = identity.getId() == null ? newId("identity") : identity.getId();
        if (identities.containsKey(key(id))) {
            throw new AcsException("The identity " + id + " already exists.");
        }
        if (parentId != null && !identities.containsKey(key(parentId))) {
            throw new AcsException("The parent identity " + parentId + " does not exist.");
        }
        ACSIdentityValue rec = new ACSIdentityValue(id, identity.getName(), identity.getType(),
                identity.getState() == null ? "ENABLED" : identity.getState());
        rec.setPropertyMap(withoutNulls(identity.getPropertyMap()));
        identities.put(key(id), rec);
        identityParents.put(key(id), parentId == null ? new ArrayList<String>()
                : new ArrayList<String>(Collections.singletonList(parentId)));
        return copy(rec, false);
    }

    /**
     * Stores the identity's name, type, state and properties under its id; a property whose
     * value is null is removed.
     */
    public synchronized void updateIdentity(ACSIdentity identity) throws AcsException {
        ACSIdentityValue old = identity.getId() == null ? null : identities.get(key(identity.getId()));
        if (old == null) {
            throw new AcsException("The identity " + identity.getId() + " does not exist.");
        }
        ACSIdentityValue rec = new ACSIdentityValue(old.getId(), identity.getName(), identity.getType(),
                identity.getState());
        rec.setPropertyMap(withoutNulls(identity.getPropertyMap()));
        identities.put(key(old.getId()), rec);
    }

    /** Removes an identity with its logins and licences. */
    public synchronized void removeIdentity(String identityId) {
        String k = key(identityId);
        identities.remove(k);
        identityParents.remove(k);
        logins.values().removeIf(l -> k.equals(key(l.getACSIdentity())));
        licences.values().removeIf(l -> k.equals(key(l.getIdentityId())));
    }

    /** The ids of the identity's parents. */
    synchronized List<String> getParentIds(String identityId) {
        List<String> parents = identityParents.get(key(identityId));
        return parents == null ? new ArrayList<String>() : new ArrayList<String>(parents);
    }

    /*
     * Logins
     */

    public synchronized ACSLogin getLogin(String loginId, String unused) {
        ACSExtendedLoginValue rec = loginId == null ? null : logins.get(loginId);
        return rec == null ? null : new ACSLoginValue(rec);
    }

    public synchronized ACSLogin[] getLogins(ACSLoginMatcher m) {
        List<ACSLogin> found = new ArrayList<ACSLogin>();
        for (ACSExtendedLoginValue l : logins.values()) {
            if (m.matches(l)) {
                found.add(new ACSLoginValue(l));
            }
        }
        return found.toArray(new ACSLogin[found.size()]);
    }

    public synchronized ACSExtendedLoginValue getFullLogin(String loginId) {
        ACSExtendedLoginValue rec = loginId == null ? null : logins.get(loginId);
        return rec == null ? null : new ACSExtendedLoginValue(rec, rec.getPassword());
    }

    public synchronized boolean verifyLoginPassword(String loginId, String password) {
        ACSExtendedLoginValue rec = loginId == null ? null : logins.get(loginId);
        return rec != null && rec.getPassword() != null && rec.getPassword().equals(password);
    }

    public synchronized void changeLoginPassword(String loginId, String oldPassword, String newPassword)
            throws AcsException {
        ACSExtendedLoginValue rec = loginId == null ? null : logins.get(loginId);
        if (rec == null || rec.getPassword() == null) {
            throw new AcsException("This sign-in has no password that can be changed.");
        }
        if (!rec.getPassword().equals(oldPassword)) {
            throw new AcsException("The current password is not correct.");
        }
        if (newPassword == null || newPassword.isEmpty()) {
            throw new AcsException("The new password must not be empty.");
        }
        rec.setPassword(newPassword);
    }

    public List<Map<String, String>> getPendingUsernameLogins(String state, Map<String, String> properties) {
        return getPendingLogins(true, state, properties);
    }

    public List<Map<String, String>> getPendingIPAddressLogins(String state, Map<String, String> properties) {
        return getPendingLogins(false, state, properties);
    }

    /**
     * Username (or IP range) logins in any context that are in the state, or carry one of the
     * properties with the given value (null: any value), each as a flat map of the login, its
     * properties and its owner's name and email.
     */
    private synchronized List<Map<String, String>> getPendingLogins(boolean usernames, String state,
            Map<String, String> properties) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (ACSExtendedLoginValue l : logins.values()) {
            if (usernames ? l.getUsername() == null : l.getIPAddressRange() == null) {
                continue;
            }
            boolean pending = state != null && state.equals(l.getState());
            for (Map.Entry<String, String> e : properties.entrySet()) {
                Object v = l.getPropertyMap().get(e.getKey());
                pending |= v != null && (e.getValue() == null || e.getValue().equals(v));
            }
            if (!pending) {
                continue;
            }
            Map<String, String> m = new HashMap<String, String>();
            @SuppressWarnings("unchecked")
            Map<String, String> props = l.getPropertyMap();
            m.putAll(props);
            m.put("loginId", l.getId());
            m.put("identityId", l.getACSIdentity());
            m.put("context", l.getContext());
            m.put("state", l.getState());
            if (usernames) {
                m.put("username", l.getUsername());
            } else {
                m.put("ipaddress", l.getIPAddressRange());
            }
            ACSIdentityValue owner = identities.get(key(l.getACSIdentity()));
            if (owner != null) {
                m.put("name", owner.getName());
                m.put("email", (String) owner.getPropertyMap().get("email"));
            }
            found.add(m);
        }
        return found;
    }

    /**
     * Stores a new login of an existing identity, under a new id when it has none, with the
     * password (null for logins without one), and returns it. For the stand-ins that register
     * users over this store.
     */
    public synchronized ACSLogin addLogin(ACSLogin login, String password) throws AcsException {
        String id = login.getId() == null ? newId("login") : login.getId();
        if (logins.containsKey(id)) {
            throw new AcsException("The login " + id + " already exists.");
        }
        ACSExtendedLoginValue rec = loginRecord(login, id, password);
        logins.put(id, rec);
        return new ACSLoginValue(rec);
    }

    /**
     * Replaces everything but the password of the stored login that has this login's id. For the
     * stand-ins that register users over this store.
     */
    public synchronized void updateLogin(ACSLogin login) throws AcsException {
        ACSExtendedLoginValue old = login.getId() == null ? null : logins.get(login.getId());
        if (old == null) {
            throw new AcsException("The login " + login.getId() + " does not exist.");
        }
        logins.put(old.getId(), loginRecord(login, old.getId(), old.getPassword()));
    }

    public synchronized void removeLogin(String loginId) {
        logins.remove(loginId);
    }

    private ACSExtendedLoginValue loginRecord(ACSLogin login, String id, String password) throws AcsException {
        if (login.getACSIdentity() == null || !identities.containsKey(key(login.getACSIdentity()))) {
            throw new AcsException("The identity " + login.getACSIdentity() + " does not exist.");
        }
        ACSLoginValue v = new ACSLoginValue((ACSLoginValue) login);
        v.setId(id);
        if (v.getState() == null) {
            v.setState("ENABLED");
        }
        v.getPropertyMap().values().removeIf(x -> x == null);
        return new ACSExtendedLoginValue(v, password);
    }

    /*
     * Resources
     */

    public synchronized ACSResource[] getResources(URI uri) {
        List<ACSResource> found = new ArrayList<ACSResource>();
        for (String type : typesForURI(uri)) {
            String externalId = externalId(uri, resourceTypes.get(type));
            for (ACSResourceValue r : resources.values()) {
                if (type.equals(r.getType()) && externalId.equals(r.getExternalId())) {
                    found.add(r);
                }
            }
        }
        return found.toArray(new ACSResource[found.size()]);
    }

    public synchronized ACSResource[] getResources(String[] resourceIds) {
        ACSResource[] found = new ACSResource[resourceIds.length];
        for (int i = 0; i < resourceIds.length; i++) {
            found[i] = resourceIds[i] == null ? null : resources.get(resourceIds[i]);
        }
        return found;
    }

    public synchronized String[] getResourceTypesForURI(URI uri) {
        List<String> types = typesForURI(uri);
        return types.toArray(new String[types.size()]);
    }

    public synchronized URI getBaseURIForResourceType(String type) throws AcsException {
        URI base = type == null ? null : resourceTypes.get(type);
        if (base == null) {
            throw new AcsException("Unknown resource type " + type + ".");
        }
        return base;
    }

    public synchronized ACSResource addResource(ACSResource resource) throws AcsException {
        if (resource.getId() == null || resources.containsKey(resource.getId())) {
            throw new AcsException("The resource " + resource.getId() + " already exists or has no id.");
        }
        if (resource.getType() == null || !resourceTypes.containsKey(resource.getType())) {
            throw new AcsException("Unknown resource type " + resource.getType() + ".");
        }
        ACSResourceValue rec = new ACSResourceValue(resource.getId(), resource.getType(),
                resource.getExternalId(), resource.getState() == null ? "ENABLED" : resource.getState());
        resources.put(rec.getId(), rec);
        resourceParents.put(rec.getId(), new ArrayList<String>());
        return rec;
    }

    synchronized String getResourceDescription(String resourceId) {
        return resourceDescriptions.get(resourceId);
    }

    /** The ids of the resource's parents. */
    synchronized List<String> getResourceParentIds(String resourceId) {
        List<String> parents = resourceParents.get(resourceId);
        return parents == null ? new ArrayList<String>() : new ArrayList<String>(parents);
    }

    /** The types whose base URI starts the URI (with something after it), longest base first. */
    private List<String> typesForURI(URI uri) {
        List<String> types = new ArrayList<String>();
        String u = uri.toString();
        for (Map.Entry<String, URI> e : resourceTypes.entrySet()) {
            String base = e.getValue().toString();
            if (u.startsWith(base) && !externalId(uri, e.getValue()).isEmpty()) {
                types.add(e.getKey());
            }
        }
        types.sort(Comparator.comparingInt((String t) -> resourceTypes.get(t).toString().length()).reversed());
        return types;
    }

    /** The URI less the base URI and then one leading slash. */
    private static String externalId(URI uri, URI base) {
        String s = uri.toString().substring(base.toString().length());
        return s.startsWith("/") ? s.substring(1) : s;
    }

    /*
     * Licences
     */

    public synchronized ACSLicence getLicence(String licenceId) {
        ACSLicenceValue rec = licenceId == null ? null : licences.get(licenceId);
        return rec == null ? null : copy(rec);
    }

    /** The licences the matcher accepts. */
    public synchronized ACSLicence[] getLicences(ACSLicenceMatcher m) {
        List<ACSLicence> found = new ArrayList<ACSLicence>();
        for (ACSLicenceValue l : licences.values()) {
            if (m.matches(l)) {
                found.add(copy(l));
            }
        }
        return found.toArray(new ACSLicence[found.size()]);
    }

    public synchronized ACSLicence addLicence(ACSLicence licence) throws AcsException {
        ACSLicenceValue rec = licenceRecord(licence, newId("licence"));
        licences.put(rec.getId(), rec);
        return copy(rec);
    }

    public synchronized void updateLicence(ACSLicence licence) throws AcsException {
        if (licence.getId() == null || !licences.containsKey(licence.getId())) {
            throw new AcsException("The licence " + licence.getId() + " does not exist.");
        }
        licences.put(licence.getId(), licenceRecord(licence, licence.getId()));
    }

    /**
     * Sorts the stored licences the matcher accepts and the new ones with the comparator and
     * walks both: a pair the comparator finds equal keeps the stored id and takes the new
     * content, a stored licence without a partner is removed, a new one without a partner added.
     */
    public synchronized void updateLicences(ACSLicenceMatcher m, ACSLicence[] newLicences,
            Comparator<ACSLicence> order) throws AcsException {
        List<ACSLicence> existing = new ArrayList<ACSLicence>();
        for (ACSLicenceValue l : licences.values()) {
            if (m.matches(l)) {
                existing.add(l);
            }
        }
        List<ACSLicence> wanted = new ArrayList<ACSLicence>(Arrays.asList(newLicences));
        for (ACSLicence l : wanted) {
            licenceRecord(l, null); // refuses the whole update before anything changes
        }
        existing.sort(order);
        wanted.sort(order);
        int i = 0;
        int j = 0;
        while (i < existing.size() || j < wanted.size()) {
            int c = i == existing.size() ? 1 : j == wanted.size() ? -1
                    : order.compare(existing.get(i), wanted.get(j));
            if (c < 0) {
                licences.remove(existing.get(i++).getId());
            } else if (c > 0) {
                ACSLicenceValue rec = licenceRecord(wanted.get(j++), newId("licence"));
                licences.put(rec.getId(), rec);
            } else {
                String id = existing.get(i++).getId();
                licences.put(id, licenceRecord(wanted.get(j++), id));
            }
        }
        LOG.info("updateLicences: " + existing.size() + " stored, " + wanted.size() + " given");
    }

    /** A stored copy of the licence under the id, after checking what it refers to. */
    private ACSLicenceValue licenceRecord(ACSLicence licence, String id) throws AcsException {
        if (licence.getIdentityId() == null || !identities.containsKey(key(licence.getIdentityId()))) {
            throw new AcsException("The identity " + licence.getIdentityId() + " does not exist.");
        }
        if (licence.getResourceId() == null || !resources.containsKey(licence.getResourceId())) {
            throw new AcsException("The resource " + licence.getResourceId() + " does not exist.");
        }
        ACSLicenceValue rec = new ACSLicenceValue(licence, id,
                licence.getState() == null ? "ENABLED" : licence.getState());
        for (String parent : rec.getParents()) {
            if (!licences.containsKey(parent)) {
                throw new AcsException("The parent licence " + parent + " does not exist.");
            }
        }
        rec.getPropertyMap().values().removeIf(x -> x == null);
        return rec;
    }

    /*
     * EJB object: the store is its own stateless session object.
     */

    public EJBHome getEJBHome() {
        return new AcsStoreHome();
    }

    public Object getPrimaryKey() throws RemoteException {
        throw new RemoteException("a session object has no primary key");
    }

    /** Does nothing: the store stays usable after a caller releases it. */
    public void remove() {
    }

    public Handle getHandle() throws RemoteException {
        // A container's session object returns a serializable Handle here that can later give back
        // the object; this stub never does and always throws RemoteException instead.
        throw new RemoteException("handles are not supported by the ACS stand-in");
    }

    public boolean isIdentical(EJBObject other) {
        return other == this;
    }

    /*
     * Helpers
     */

    private static String key(String identityId) {
        return identityId == null ? null : identityId.toLowerCase();
    }

    private String newId(String prefix) {
        String id;
        do {
            id = prefix + "-" + (++lastId);
        } while (identities.containsKey(id) || logins.containsKey(id) || licences.containsKey(id));
        return id;
    }

    private static Map<String, String> withoutNulls(Map<?, ?> props) {
        Map<String, String> m = new HashMap<String, String>();
        for (Map.Entry<?, ?> e : props.entrySet()) {
            if (e.getValue() != null) {
                m.put((String) e.getKey(), e.getValue().toString());
            }
        }
        return m;
    }

    private ACSIdentityValue copy(ACSIdentityValue rec, boolean withLogins) {
        ACSIdentityValue v = new ACSIdentityValue(rec);
        if (withLogins) {
            for (ACSExtendedLoginValue l : logins.values()) {
                if (rec.getId().equalsIgnoreCase(l.getACSIdentity())) {
                    v.addLogin(new ACSLoginValue(l));
                }
            }
        }
        return v;
    }

    private static ACSLicenceValue copy(ACSLicenceValue rec) {
        return new ACSLicenceValue(rec, rec.getId(), rec.getState());
    }

    /*
     * Seed
     */

    /**
     * Reads the seed: one record a line, {@code kind|key=value|...}; blank lines and lines
     * starting with # are skipped. Kinds and keys:
     * <ul>
     * <li>{@code type|name|baseURI}</li>
     * <li>{@code identity|id|type|state|name|parents} (comma list), {@code p.<name>} properties</li>
     * <li>{@code login|id|identity|context|state} and one of {@code username} (with {@code password}),
     * {@code ip} (a range), {@code externalId}, {@code referer}; {@code p.<name>} properties</li>
     * <li>{@code resource|id|type|externalId|state|description|parents}</li>
     * <li>{@code licence|id|identity|resource|type|state|validFrom|validTo} (yyyy-MM-dd),
     * {@code parents}, {@code p.<name>} properties</li>
     * </ul>
     */
    private void load(String seed) throws IOException, AcsException, ParseException {
        InputStream in = AcsStore.class.getResourceAsStream(seed);
        if (in == null) {
            throw new IOException("not on the class path: " + seed);
        }
        SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\\|");
                Map<String, String> f = new LinkedHashMap<String, String>();
                Map<String, String> props = new HashMap<String, String>();
                for (int i = 1; i < fields.length; i++) {
                    int eq = fields[i].indexOf('=');
                    String k = fields[i].substring(0, eq).trim();
                    String v = fields[i].substring(eq + 1).trim();
                    if (k.startsWith("p.")) {
                        props.put(k.substring(2), v);
                    } else {
                        f.put(k, v);
                    }
                }
                List<String> parents = f.containsKey("parents")
                        ? new ArrayList<String>(Arrays.asList(f.get("parents").split("\\s*,\\s*")))
                        : new ArrayList<String>();
                String kind = fields[0].trim();
                if ("type".equals(kind)) {
                    resourceTypes.put(f.get("name"), new URI(f.get("baseURI")));
                } else if ("identity".equals(kind)) {
                    ACSIdentityValue v = new ACSIdentityValue(f.get("id"), f.get("name"), f.get("type"), f.get("state"));
                    v.setPropertyMap(props);
                    identities.put(key(v.getId()), v);
                    identityParents.put(key(v.getId()), parents);
                } else if ("login".equals(kind)) {
                    ACSLoginValue v = new ACSLoginValue();
                    v.setId(f.get("id"));
                    v.setACSIdentity(f.get("identity"));
                    v.setContext(f.get("context"));
                    v.setState(f.get("state"));
                    v.setUsername(f.get("username"));
                    v.setIPAddressRange(f.get("ip"));
                    v.setExternalId(f.get("externalId"));
                    v.setReferringURL(f.get("referer"));
                    for (Map.Entry<String, String> e : props.entrySet()) {
                        v.addProperty(e.getKey(), e.getValue());
                    }
                    addLogin(v, f.get("password"));
                } else if ("resource".equals(kind)) {
                    addResource(new ACSResourceValue(f.get("id"), f.get("type"), f.get("externalId"), f.get("state")));
                    resourceDescriptions.put(f.get("id"), f.get("description"));
                    resourceParents.put(f.get("id"), parents);
                } else if ("licence".equals(kind)) {
                    ACSLicenceValue v = new ACSLicenceValue(f.get("id"), f.get("identity"), f.get("resource"),
                            f.get("type"), f.get("state"));
                    v.setValidFrom(f.containsKey("validFrom") ? dates.parse(f.get("validFrom")) : null);
                    v.setValidTo(f.containsKey("validTo") ? dates.parse(f.get("validTo")) : null);
                    v.setPropertyMap(props);
                    for (String p : parents) {
                        v.addParent(p);
                    }
                    licences.put(v.getId(), licenceRecord(v, v.getId()));
                } else {
                    throw new IOException("unknown record kind in " + seed + ": " + line);
                }
            }
        } catch (java.net.URISyntaxException e) {
            throw new IOException("bad base URI in " + seed, e);
        }
        LOG.info("ACS stand-in loaded " + identities.size() + " identities, " + logins.size() + " logins, "
                + resources.size() + " resources, " + licences.size() + " licences");
    }
}
