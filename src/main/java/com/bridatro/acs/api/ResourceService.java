package com.bridatro.acs.api;

import com.bridatro.acs.api.value.Resource;

import java.net.URI;
import java.rmi.RemoteException;
import java.util.Set;

/**
 * Resources and resource types held by the ACS. Every value returned is a
 * copy. The URI of a resource is the base URI of its type, "/", and its
 * external id.
 */
public interface ResourceService
{
    /**
     * @param id ACS id of the resource
     * @return the resource, or null when there is none with that id
     */
    Resource getResource(String id) throws RemoteException;

    /**
     * @param type a resource type
     * @return the base URI of the resources of that type, or null when the
     *         type is unknown
     */
    URI getBaseURI(String type) throws RemoteException;

    /**
     * @param uri a resource URI
     * @return the resources with that URI, never null
     */
    Set<Resource> getResources(URI uri) throws RemoteException;

    /**
     * @param id ACS id of a resource
     * @return its parents, their parents and so on (not the resource itself),
     *         never null
     */
    Set<Resource> getAncestors(String id) throws RemoteException;
}
