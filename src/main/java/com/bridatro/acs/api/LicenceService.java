package com.bridatro.acs.api;

import com.bridatro.acs.api.value.Licence;
import com.bridatro.acs.api.value.query.CombinationLicenceQuery;

import java.rmi.RemoteException;
import java.util.Set;

/**
 * Licences held by the ACS. Every value returned is a copy.
 */
public interface LicenceService
{
    /**
     * @param query the conditions the licences must meet
     * @return the matching licences, never null
     */
    Set<Licence> query(CombinationLicenceQuery query) throws RemoteException;
}
