package com.bridatro.regactivation.interfaces;

import com.ingenta.acs.core.values.ACSIdentity;
import com.bridatro.regactivation.MismatchedIdentityTypeException;
import com.bridatro.regactivation.NoSuchIdentityException;
import com.bridatro.user.Identity;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Business methods of the registration activation bean. An auto-registered identity carries the
 * property "autoRegistration" until it is activated; the value "email" means its activation
 * e-mail has not been sent yet.
 */
public interface RegistrationActivator {

    /**
     * Adds a username/password login to the auto-registered identity and marks it activated.
     *
     * @return the identity with its logins, the new one included
     */
    ACSIdentity createLogin(Identity identity, Map<String, String> loginProperties) throws RemoteException;

    /**
     * @return at most maxResults identities whose activation e-mail has not been sent
     */
    Collection<Identity> findPendingRegistrations(int maxResults) throws RemoteException;

    Identity getIdentity(String identityId) throws RemoteException;

    /**
     * @return the identity owning the enabled login with this username and password
     */
    Identity getIdentity(String username, String password) throws RemoteException, NoSuchIdentityException;

    /**
     * Folds the auto-registered identity into the pre-existing one of the same type.
     *
     * @return the pre-existing identity with its logins
     */
    ACSIdentity linkOrMergeIdentities(Identity preExisting, Identity autoRegistered)
            throws RemoteException, MismatchedIdentityTypeException;

    /**
     * @return the titles of the resources the identity holds licences for
     */
    List<String> findResourceTitles(String identityId) throws RemoteException;

    void linkIdentifiedRegistrations() throws RemoteException;

    /**
     * Marks the identities as e-mailed, so they are no longer pending.
     */
    void updateAutoRegistrationProperty(List<String> identityIds) throws RemoteException;

    /**
     * @return one map of details per licence of the identity
     */
    List<Map> findLicences(String identityId) throws RemoteException;
}
