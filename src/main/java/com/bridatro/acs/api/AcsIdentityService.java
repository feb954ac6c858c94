package com.bridatro.acs.api;

import com.ingenta.acs.core.values.ACSIdentity;
import com.ingenta.acs.exception.AcsException;

import java.rmi.RemoteException;

/**
 * Identities of the ACS in the ACS's own value types, over the same data as
 * {@link IdentityService}.
 */
public interface AcsIdentityService
{
    /**
     * @param id ACS id of the identity
     * @return a copy of the identity, or null when there is none with that id
     */
    ACSIdentity getIdentity(String id) throws RemoteException;

    /**
     * Store the identity under its id. A property mapped to null is removed.
     *
     * @param identity the new content of the identity
     */
    void updateIdentity(ACSIdentity identity) throws RemoteException, AcsException;
}
