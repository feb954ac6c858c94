package com.bridatro.accesscontrol.api;

import com.bridatro.acs.api.value.Resource;

import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Finds the licensable resources of a resource: the resources a licence may be held on that give
 * access to it.
 */
public interface ResourceDiscoveryService
{
    /**
     * @param template the resource looked for (its URI, or its ACS id)
     * @return its licensable resources, never null
     * @throws RemoteException if the source of resources fails
     */
    Set<Resource> getResources(Resource template) throws RemoteException;

    /**
     * @param templates the resources looked for
     * @return for each of the templates, its licensable resources, never null
     * @throws RemoteException if the source of resources fails
     */
    default Map<Resource,Set<Resource>> getResources(Set<Resource> templates) throws RemoteException
    {
        Map<Resource,Set<Resource>> result = new LinkedHashMap<Resource,Set<Resource>>();
        for ( Resource t : templates )
        {
            result.put(t, getResources(t));
        }
        return result;
    }
}
