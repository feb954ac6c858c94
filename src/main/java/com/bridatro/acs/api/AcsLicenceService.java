package com.bridatro.acs.api;

import com.ingenta.acs.core.values.ACSLicence;
import com.ingenta.acs.core.values.ACSLicenceMatcher;

import java.rmi.RemoteException;

/**
 * Licences of the ACS in the ACS's own value types, over the same data as
 * {@link LicenceService}.
 */
public interface AcsLicenceService
{
    /**
     * @param matcher decides which licences are wanted
     * @return copies of the licences the matcher accepts; empty, never null
     */
    ACSLicence[] getLicences(ACSLicenceMatcher matcher) throws RemoteException;
}
