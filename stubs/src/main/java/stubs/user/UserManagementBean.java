/*
 * Stand-in for the user management session bean (server not available here), over the ACS stand-in store.
 */
package stubs.user;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;

import org.apache.log4j.Logger;

import com.bridatro.user.UserManagementException;
import com.bridatro.user.interfaces.UserManagement;
import com.ingenta.acs.core.values.ACSIdentity;
import com.ingenta.acs.core.values.ACSIdentityValue;
import com.ingenta.acs.core.values.ACSLogin;
import com.ingenta.acs.core.values.ACSLoginValue;
import com.ingenta.acs.core.values.DefaultACSLoginMatcher;
import com.ingenta.acs.exception.AcsException;

import stubs.acs.AcsStore;

/**
 * Stand-in for the user management session bean (a server that cannot be had here): registers
 * users and maintains their identities and logins in the one in-memory ACS store of this JVM
 * ({@link AcsStore}). {@code remove()} does nothing; the object stays usable.
 * <p>
 * Identity types: "INSTITUTION" is stored as the ACS type "GROUP", any other type under its own
 * name. Login attributes: {@code username} with {@code password}, {@code ipAddress},
 * {@code externalId} or {@code referringURL} make the credential, {@code state} the state
 * (default ENABLED). The main login of an institution is its administrator's.
 */
public class UserManagementBean implements UserManagement {

    private static final Logger LOG = Logger.getLogger(UserManagementBean.class);

    private static final String ENABLED = "ENABLED";

    private static final String REJECTED = "REJECTED";

    private static final String DELETE_REQUESTED = "deleteRequested";

    private static final String NEW_VALUE = "newValue";

    private final AcsStore store = AcsStore.getInstance();

    public ACSLogin registerUser(String identityType, String userContext, String parentIdentityId,
            Map<String, String> identityAttrs, Map<String, String> loginAttrs, Map<String, String> props)
            throws UserManagementException {
        synchronized (store) {
            checkUsernameFree(userContext, loginAttrs.get("username"));
            String type = "INSTITUTION".equals(identityType) ? "GROUP" : identityType;
            ACSIdentityValue template = new ACSIdentityValue(null, null, type, ENABLED);
            template.setPropertyMap(props);
            setProperties(template, identityAttrs);
            ACSIdentityValue toStore = new ACSIdentityValue(null, name(template), type, ENABLED);
            toStore.setPropertyMap(template.getPropertyMap());
            ACSIdentity identity;
            try {
                identity = store.addIdentity(toStore, parentIdentityId);
            } catch (AcsException e) {
                throw new UserManagementException(e.getMessage(), e);
            }
            try {
                ACSLoginValue login = newLogin(userContext, identity.getId(), loginAttrs);
                if ("GROUP".equals(type)) {
                    login.addProperty("role", "Administrator");
                }
                ACSLogin created = store.addLogin(login, loginAttrs.get("password"));
                LOG.info(MessageFormat.format("registered identity {0} with login {1}", identity.getId(), created.getId()));
                return created;
            } catch (UserManagementException e) {
                store.removeIdentity(identity.getId());
                throw e;
            } catch (AcsException e) {
                store.removeIdentity(identity.getId());
                throw new UserManagementException(e.getMessage(), e);
            }
        }
    }

    /**
     * Updates the identity "id" with the given non-null attributes, then the login attributes:
     * oldpassword "new" adds a username login; loginId names a login whose username changes and
     * whose password changes from oldpassword to password; ipLoginId names an IP login that gets
     * the range ipAddress, at once when the state is ENABLED, else as a pending newValue in that
     * state; an externalId other than oldExternalId replaces the external id login's value, or
     * makes one.
     *
     * @return the username login that was added or named, else the IP login, else null
     */
    public ACSLogin updateUser(String identityType, String userContext, String parentIdentityId,
            Map<String, String> identityAttrs, Map<String, String> loginAttrs, Map<String, String> props)
            throws UserManagementException {
        synchronized (store) {
            String id = identityAttrs.get("id");
            ACSIdentity old = store.getIdentity(id, false);
            if (old == null) {
                throw new UserManagementException(MessageFormat.format("No registered user {0} was found.", id));
            }
            ACSIdentityValue changed = new ACSIdentityValue(old);
            setProperties(changed, identityAttrs);
            ACSIdentityValue toStore = new ACSIdentityValue(old.getId(), name(changed), old.getType(), old.getState());
            toStore.setPropertyMap(changed.getPropertyMap());
            try {
                store.updateIdentity(toStore);
            } catch (AcsException e) {
                throw new UserManagementException(e.getMessage(), e);
            }
            if (loginAttrs == null) {
                return null;
            }
            try {
                ACSLogin result = null;
                if ("new".equals(loginAttrs.get("oldpassword"))) {
                    checkUsernameFree(userContext, loginAttrs.get("username"));
                    ACSLoginValue login = new ACSLoginValue();
                    login.setACSIdentity(old.getId());
                    login.setContext(userContext);
                    login.setUsername(loginAttrs.get("username"));
                    login.setState(state(loginAttrs));
                    result = store.addLogin(login, loginAttrs.get("password"));
                } else if (loginAttrs.get("loginId") != null) {
                    result = updateUsernameLogin(ownLogin(old.getId(), loginAttrs.get("loginId")), loginAttrs);
                }
                if (loginAttrs.get("ipLoginId") != null) {
                    ACSLoginValue login = ownLogin(old.getId(), loginAttrs.get("ipLoginId"));
                    String state = state(loginAttrs);
                    if (ENABLED.equals(state)) {
                        login.setIPAddressRange(loginAttrs.get("ipAddress"));
                        login.getPropertyMap().remove(NEW_VALUE);
                    } else {
                        login.addProperty(NEW_VALUE, loginAttrs.get("ipAddress"));
                    }
                    login.setState(state);
                    store.updateLogin(login);
                    if (result == null) {
                        result = store.getLogin(login.getId(), null);
                    }
                }
                String externalId = loginAttrs.get("externalId");
                if (externalId != null && !externalId.equals(loginAttrs.get("oldExternalId"))) {
                    updateExternalIdLogin(old.getId(), userContext, loginAttrs.get("oldExternalId"), externalId);
                }
                return result;
            } catch (AcsException e) {
                throw new UserManagementException(e.getMessage(), e);
            } catch (IllegalArgumentException e) {
                throw new UserManagementException(e.getMessage(), e);
            }
        }
    }

    public ACSLogin createLogin(String userContext, Map<String, String> attrs, ACSIdentity identity)
            throws UserManagementException {
        synchronized (store) {
            checkUsernameFree(userContext, attrs.get("username"));
            try {
                return store.addLogin(newLogin(userContext, identity.getId(), attrs), attrs.get("password"));
            } catch (AcsException e) {
                throw new UserManagementException(e.getMessage(), e);
            }
        }
    }

    /**
     * Removes the login now, or marks it with deleteRequested=true for a user administrator.
     */
    public void deleteLogin(String loginId, boolean immediate) throws UserManagementException {
        synchronized (store) {
            ACSLoginValue login = (ACSLoginValue) store.getLogin(loginId, null);
            if (login == null) {
                throw new UserManagementException(MessageFormat.format("The login {0} does not exist.", loginId));
            }
            if (immediate) {
                store.removeLogin(loginId);
            } else {
                login.addProperty(DELETE_REQUESTED, "true");
                try {
                    store.updateLogin(login);
                } catch (AcsException e) {
                    throw new UserManagementException(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Removes the logins, and each identity left without a login.
     *
     * @return true if any login was removed
     */
    public boolean deregisterUser(Set<String> loginIds) {
        synchronized (store) {
            boolean removed = false;
            for (String loginId : loginIds) {
                ACSLogin login = store.getLogin(loginId, null);
                if (login == null) {
                    continue;
                }
                store.removeLogin(loginId);
                removed = true;
                ACSIdentity owner = store.getIdentity(login.getACSIdentity(), true);
                if (owner != null && owner.getLogins().isEmpty()) {
                    store.removeIdentity(owner.getId());
                }
            }
            return removed;
        }
    }

    /**
     * Carries out the request the login is pending for: a deletion removes it, a new IP range
     * (newValue) replaces its range; then it gets the state (null: ENABLED).
     *
     * @return the login as approved, or null if it no longer exists
     */
    public ACSLogin approveLogin(ACSLogin login, String targetState) throws RemoteException {
        synchronized (store) {
            ACSLoginValue stored = (ACSLoginValue) store.getLogin(login.getId(), null);
            if (stored == null) {
                return null;
            }
            if (stored.hasProperty(DELETE_REQUESTED)) {
                store.removeLogin(stored.getId());
                return stored;
            }
            if (stored.hasProperty(NEW_VALUE)) {
                stored.setIPAddressRange((String) stored.getPropertyMap().remove(NEW_VALUE));
            }
            stored.setState(targetState == null ? ENABLED : targetState);
            return save(stored);
        }
    }

    /**
     * Drops the request the login is pending for and gives it the state (null: ENABLED for a
     * requested deletion or change, REJECTED for a new login); the comments go to its audit.
     *
     * @return the login as rejected, or null if it no longer exists
     */
    public ACSLogin rejectLogin(ACSLogin login, String targetState, String comments) throws RemoteException {
        synchronized (store) {
            ACSLoginValue stored = (ACSLoginValue) store.getLogin(login.getId(), null);
            if (stored == null) {
                return null;
            }
            boolean request = stored.getPropertyMap().remove(DELETE_REQUESTED) != null;
            request |= stored.getPropertyMap().remove(NEW_VALUE) != null;
            if (targetState != null) {
                stored.setState(targetState);
            } else {
                stored.setState(request ? ENABLED : REJECTED);
            }
            if (comments != null) {
                stored.getAuditMap().put("comments", comments);
            }
            return save(stored);
        }
    }

    private ACSLogin save(ACSLoginValue login) throws RemoteException {
        try {
            store.updateLogin(login);
        } catch (AcsException e) {
            throw new RemoteException(e.getMessage(), e);
        }
        return store.getLogin(login.getId(), null);
    }

    private ACSLogin updateUsernameLogin(ACSLoginValue login, Map<String, String> attrs)
            throws UserManagementException, AcsException {
        String username = attrs.get("username");
        if (username != null && !username.equalsIgnoreCase(login.getUsername())) {
            checkUsernameFree(login.getContext(), username);
            login.setUsername(username);
            store.updateLogin(login);
        }
        String password = attrs.get("password");
        if (password != null && !password.isEmpty()) {
            store.changeLoginPassword(login.getId(), attrs.get("oldpassword"), password);
        }
        return store.getLogin(login.getId(), null);
    }

    private void updateExternalIdLogin(String identityId, String userContext, String oldExternalId,
            String externalId) throws AcsException {
        if (oldExternalId != null) {
            ACSLoginValue template = new ACSLoginValue();
            template.setACSIdentity(identityId);
            template.setExternalId(oldExternalId);
            for (ACSLogin l : store.getLogins(new DefaultACSLoginMatcher(template))) {
                ACSLoginValue login = (ACSLoginValue) l;
                login.setExternalId(externalId);
                store.updateLogin(login);
                return;
            }
        }
        ACSLoginValue login = new ACSLoginValue();
        login.setACSIdentity(identityId);
        login.setContext(userContext);
        login.setExternalId(externalId);
        login.setState(ENABLED);
        store.addLogin(login, null);
    }

    /** The stored login, which must belong to the identity. */
    private ACSLoginValue ownLogin(String identityId, String loginId) throws UserManagementException {
        ACSLogin login = store.getLogin(loginId, null);
        if (login == null || !identityId.equalsIgnoreCase(login.getACSIdentity())) {
            throw new UserManagementException(MessageFormat.format("The login {0} does not belong to this user.", loginId));
        }
        return (ACSLoginValue) login;
    }

    private ACSLoginValue newLogin(String userContext, String identityId, Map<String, String> attrs)
            throws UserManagementException {
        ACSLoginValue login = new ACSLoginValue();
        login.setACSIdentity(identityId);
        login.setContext(userContext);
        login.setState(state(attrs));
        if (attrs.get("username") != null) {
            login.setUsername(attrs.get("username"));
        } else if (attrs.get("ipAddress") != null) {
            try {
                login.setIPAddressRange(attrs.get("ipAddress"));
            } catch (IllegalArgumentException e) {
                throw new UserManagementException(e.getMessage(), e);
            }
        } else if (attrs.get("externalId") != null) {
            login.setExternalId(attrs.get("externalId"));
        } else if (attrs.get("referringURL") != null) {
            login.setReferringURL(attrs.get("referringURL"));
        } else {
            throw new UserManagementException("A login needs a username, an IP range, an external id or a referring URL.");
        }
        return login;
    }

    private void checkUsernameFree(String userContext, String username) throws UserManagementException {
        if (username == null) {
            return;
        }
        ACSLoginValue template = new ACSLoginValue();
        template.setContext(userContext);
        template.setUsername(username);
        if (store.getLogins(new DefaultACSLoginMatcher(template)).length > 0) {
            throw new UserManagementException(MessageFormat.format("The username {0} is already in use.", username));
        }
    }

    /** Sets every non-null attribute but the id as a property; the e-mail address in lower case. */
    @SuppressWarnings("unchecked")
    private static void setProperties(ACSIdentityValue identity, Map<String, String> attrs) {
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            if ("id".equals(e.getKey()) || e.getValue() == null) {
                continue;
            }
            String value = "email".equals(e.getKey()) ? e.getValue().toLowerCase() : e.getValue();
            identity.getPropertyMap().put(e.getKey(), value);
        }
    }

    /** An institution's organisation name, a person's first and last name, else the e-mail address. */
    private static String name(ACSIdentity identity) {
        Map<?, ?> p = identity.getPropertyMap();
        if ("GROUP".equals(identity.getType()) && p.get("organisationName") != null) {
            return (String) p.get("organisationName");
        }
        String name = (join((String) p.get("firstName"), (String) p.get("lastName")));
        return name.isEmpty() ? (String) p.get("email") : name;
    }

    private static String join(String first, String last) {
        return ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
    }

    private static String state(Map<String, String> attrs) {
        return attrs.get("state") == null ? ENABLED : attrs.get("state");
    }

    /*
     * EJB object
     */

    public EJBHome getEJBHome() {
        return new UserManagementBeanHome();
    }

    public Object getPrimaryKey() throws RemoteException {
        throw new RemoteException("a session object has no primary key");
    }

    /** Does nothing: the object stays usable. */
    public void remove() {
    }

    public Handle getHandle() throws RemoteException {
        throw new RemoteException("handles are not supported by the user management stand-in");
    }

    public boolean isIdentical(EJBObject other) {
        return other == this;
    }
}
