/*
 * Stand-in for the registration activation session bean (server not available here), over the ACS stand-in store.
 */
package stubs.regactivation;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;

import org.apache.log4j.Logger;

import com.bridatro.acs.api.value.Resource;
import com.bridatro.authentication.acs.PrincipalFactory;
import com.bridatro.regactivation.MismatchedIdentityTypeException;
import com.bridatro.regactivation.NoSuchIdentityException;
import com.bridatro.regactivation.interfaces.RegistrationActivationRemote;
import com.bridatro.user.Identity;
import com.ingenta.acs.core.values.ACSIdentity;
import com.ingenta.acs.core.values.ACSLicence;
import com.ingenta.acs.core.values.ACSLicenceValue;
import com.ingenta.acs.core.values.ACSLogin;
import com.ingenta.acs.core.values.ACSLoginValue;
import com.ingenta.acs.core.values.DefaultACSLicenceMatcher;
import com.ingenta.acs.core.values.DefaultACSLoginMatcher;
import com.ingenta.acs.exception.AcsException;

import stubs.acs.AcsStore;
import stubs.acs.StoreResourceService;

/**
 * Stand-in for the registration activation session bean (a server that cannot be had here),
 * working on the one in-memory ACS store of this JVM ({@link AcsStore}). An identity still to be
 * activated carries the property "autoRegistration": "email" until its activation e-mail has been
 * sent, then "emailed"; activation removes it. Logins it creates get the user context given to
 * its home. {@code remove()} does nothing; the object stays usable.
 */
public class RegistrationActivationBean implements RegistrationActivationRemote {

    private static final Logger LOG = Logger.getLogger(RegistrationActivationBean.class);

    private static final String AUTO_REGISTRATION = "autoRegistration";

    private static final String NOT_EMAILED = "email";

    private static final String EMAILED = "emailed";

    private final AcsStore store = AcsStore.getInstance();

    private final StoreResourceService resources = new StoreResourceService();

    private final String userContext;

    /**
     * @param userContext the user context of the logins made by activation
     */
    public RegistrationActivationBean(String userContext) {
        this.userContext = userContext;
    }

    /**
     * Adds the username login and removes "autoRegistration"; a username already in use raises
     * an EJBException. An institution's login is its administrator's.
     */
    public ACSIdentity createLogin(Identity identity, Map<String, String> loginProperties) throws RemoteException {
        synchronized (store) {
            ACSLoginValue template = new ACSLoginValue();
            template.setContext(userContext);
            template.setUsername(loginProperties.get("username"));
            if (store.getLogins(new DefaultACSLoginMatcher(template)).length > 0) {
                throw new EJBException(MessageFormat.format("The username {0} is already in use.",
                        loginProperties.get("username")));
            }
            ACSIdentity stored = store.getIdentity(identity.getId(), false);
            ACSLoginValue login = new ACSLoginValue();
            login.setACSIdentity(stored.getId());
            login.setContext(userContext);
            login.setUsername(loginProperties.get("username"));
            login.setState("ENABLED");
            if ("GROUP".equals(stored.getType())) {
                login.addProperty("role", "Administrator");
            }
            try {
                store.addLogin(login, loginProperties.get("password"));
                stored.getPropertyMap().remove(AUTO_REGISTRATION);
                store.updateIdentity(stored);
            } catch (AcsException e) {
                throw new RemoteException(e.getMessage(), e);
            }
            LOG.info(MessageFormat.format("activated identity {0} with username {1}", stored.getId(), login.getUsername()));
            return store.getIdentity(stored.getId(), true);
        }
    }

    public Collection<Identity> findPendingRegistrations(int maxResults) throws RemoteException {
        List<Identity> found = new ArrayList<Identity>();
        try {
            for (ACSIdentity i : store.getIdentitiesForProperty(AUTO_REGISTRATION, NOT_EMAILED, maxResults)) {
                found.add(PrincipalFactory.buildIdentity(null, null, i));
            }
        } catch (AcsException e) {
            throw new RemoteException(e.getMessage(), e);
        }
        return found;
    }

    /** Marks the identities whose activation e-mail had not been sent as e-mailed. */
    public void updateAutoRegistrationProperty(List<String> identityIds) throws RemoteException {
        synchronized (store) {
            for (String id : identityIds) {
                ACSIdentity identity = store.getIdentity(id, false);
                if (identity != null && NOT_EMAILED.equals(identity.getPropertyMap().get(AUTO_REGISTRATION))) {
                    identity.addProperty(AUTO_REGISTRATION, EMAILED);
                    try {
                        store.updateIdentity(identity);
                    } catch (AcsException e) {
                        throw new RemoteException(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * @return the identity, or null when the id is unknown
     */
    public Identity getIdentity(String identityId) {
        ACSIdentity identity = store.getIdentity(identityId, false);
        return identity == null ? null : PrincipalFactory.buildIdentity(null, null, identity);
    }

    public Identity getIdentity(String username, String password) throws NoSuchIdentityException {
        ACSLoginValue template = new ACSLoginValue();
        template.setUsername(username);
        template.setState("ENABLED");
        for (ACSLogin login : store.getLogins(new DefaultACSLoginMatcher(template))) {
            if (store.verifyLoginPassword(login.getId(), password)) {
                ACSIdentity identity = store.getIdentity(login.getACSIdentity(), false);
                if (identity != null) {
                    return PrincipalFactory.buildIdentity(login, PrincipalFactory.getRoles(login), identity);
                }
            }
        }
        throw new NoSuchIdentityException(MessageFormat.format("No account has the username {0} with this password.", username));
    }

    /**
     * Moves the licences of the auto-registered identity to the pre-existing one, gives it the
     * properties it lacks (not "autoRegistration" and the signed link ones), and removes the
     * auto-registered identity.
     */
    public ACSIdentity linkOrMergeIdentities(Identity preExisting, Identity autoRegistered)
            throws RemoteException, MismatchedIdentityTypeException {
        if (preExisting.getType() != autoRegistered.getType()) {
            throw new MismatchedIdentityTypeException(MessageFormat.format(
                    "The account {0} is of type {1}, not {2}.", preExisting.getId(), preExisting.getType(),
                    autoRegistered.getType()));
        }
        synchronized (store) {
            try {
                for (ACSLicence l : store.getLicences(new DefaultACSLicenceMatcher(
                        new ACSLicenceValue(autoRegistered.getId(), null, null)))) {
                    l.setIdentityId(preExisting.getId());
                    store.updateLicence(l);
                }
                ACSIdentity master = store.getIdentity(preExisting.getId(), false);
                ACSIdentity auto = store.getIdentity(autoRegistered.getId(), false);
                if (auto != null) {
                    for (Object o : auto.getPropertyMap().entrySet()) {
                        Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                        String name = (String) e.getKey();
                        if (!AUTO_REGISTRATION.equals(name) && !name.startsWith("signedLink")
                                && !master.getPropertyMap().containsKey(name)) {
                            master.addProperty(name, (String) e.getValue());
                        }
                    }
                    store.updateIdentity(master);
                    store.removeIdentity(auto.getId());
                }
            } catch (AcsException e) {
                throw new RemoteException(e.getMessage(), e);
            }
            LOG.info(MessageFormat.format("merged identity {0} into {1}", autoRegistered.getId(), preExisting.getId()));
            return store.getIdentity(preExisting.getId(), true);
        }
    }

    /**
     * @return the descriptions of the resources the identity holds enabled licences for
     */
    public List<String> findResourceTitles(String identityId) {
        List<String> titles = new ArrayList<String>();
        for (ACSLicence l : enabledLicences(identityId)) {
            String title = title(l.getResourceId());
            if (!titles.contains(title)) {
                titles.add(title);
            }
        }
        return titles;
    }

    /** Nothing in the project asks for it: there is nothing to do. */
    public void linkIdentifiedRegistrations() {
    }

    /**
     * @return one map a licence: id, type, resourceId, title, validFrom, validTo and its
     *         properties
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List<Map> findLicences(String identityId) {
        List<Map> found = new ArrayList<Map>();
        for (ACSLicence l : enabledLicences(identityId)) {
            Map<String, Object> m = new HashMap<String, Object>(l.getPropertyMap());
            m.put("id", l.getId());
            m.put("type", l.getType());
            m.put("resourceId", l.getResourceId());
            m.put("title", title(l.getResourceId()));
            m.put("validFrom", l.getValidFrom());
            m.put("validTo", l.getValidTo());
            found.add(m);
        }
        return found;
    }

    private ACSLicence[] enabledLicences(String identityId) {
        ACSLicenceValue template = new ACSLicenceValue(null, identityId, null, null, "ENABLED");
        return store.getLicences(new DefaultACSLicenceMatcher(template));
    }

    /** The resource's description, else its id. */
    private String title(String resourceId) {
        Resource r = resources.getResource(resourceId);
        return (r == null || r.getDescription() == null) ? resourceId : r.getDescription();
    }

    /*
     * EJB object
     */

    public EJBHome getEJBHome() {
        return new RegistrationActivationBeanHome(userContext);
    }

    public Object getPrimaryKey() throws RemoteException {
        throw new RemoteException("a session object has no primary key");
    }

    /** Does nothing: the object stays usable. */
    public void remove() {
    }

    public Handle getHandle() throws RemoteException {
        throw new RemoteException("handles are not supported by the registration activation stand-in");
    }

    public boolean isIdentical(EJBObject other) {
        return other == this;
    }
}
