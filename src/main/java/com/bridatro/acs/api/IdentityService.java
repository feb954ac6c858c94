package com.bridatro.acs.api;

import com.bridatro.acs.api.value.Identity;
import com.bridatro.acs.api.value.Login;
import com.bridatro.acs.api.value.query.IdentityQuery;

import java.rmi.RemoteException;
import java.util.Set;

/**
 * Identities and logins held by the ACS. Every value returned is a copy:
 * changing it changes nothing in the ACS until it is written back.
 */
public interface IdentityService
{
    /**
     * Evaluate a query (see the query classes for the semantics of each kind).
     *
     * @param query the query, not null
     * @return the matching identities, never null
     */
    Set<Identity> query(IdentityQuery query) throws RemoteException;

    /**
     * @param identity the identity (only its id is used)
     * @return all logins of the identity, in any state; never null
     */
    Set<Login> getLogins(Identity identity) throws RemoteException;

    /**
     * @param id ACS id of the identity
     * @return the identity, or null when there is none with that id
     */
    Identity getIdentity(String id) throws RemoteException;

    /**
     * Store the name, type, state and properties of <code>value</code> as
     * those of the identity with the given id.
     *
     * @param value the new content of the identity
     * @param id ACS id of the identity to update
     */
    void updateIdentity(Identity value, String id) throws RemoteException;
}
