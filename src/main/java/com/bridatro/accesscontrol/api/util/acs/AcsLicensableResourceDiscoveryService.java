/*
 * Resolves a template to ACS resources, by its id when it has one and otherwise by its URI, then
 * adds the ancestors of each match. A match that is not ENABLED is dropped and its ancestors are
 * not fetched. Each ancestor is kept only if it is itself ENABLED. A template with neither id nor
 * URI yields an empty set.
 */
package com.bridatro.accesscontrol.api.util.acs;

import com.bridatro.accesscontrol.api.ResourceDiscoveryService;
import com.bridatro.acs.api.ResourceService;
import com.bridatro.acs.api.value.Resource;
import com.bridatro.acs.api.value.ResourceState;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Finds the ACS resources a licence may be held on for a resource: the ACS resource with the
 * template's id, or those with its URI, and their ancestors. Only ENABLED resources count.
 */
public class AcsLicensableResourceDiscoveryService implements ResourceDiscoveryService
{
    private static final Logger LOG = Logger.getLogger(AcsLicensableResourceDiscoveryService.class);

    private ResourceService resourceService = null;

    public void setResourceService(ResourceService srv)
    {
        resourceService = srv;
    }

    @Override
    public Set<Resource> getResources(Resource template) throws RemoteException
    {
        LOG.log(Level.DEBUG, MessageFormat.format("getResources({0})", template));
        Set<Resource> matched = new LinkedHashSet<Resource>();
        // The URI is only used when the id is null, even if both are set.
        if ( template.getId() != null )
        {
            Resource r = resourceService.getResource(template.getId());
            if ( r != null )
            {
                matched.add(r);
            }
        } else if ( template.getURI() != null ) {
            matched.addAll(resourceService.getResources(template.getURI()));
        }
        // Each match is followed by its enabled ancestors, and the set keeps a single entry for an
        // ancestor shared by several matches.
        Set<Resource> result = new LinkedHashSet<Resource>();
        for ( Resource r : matched )
        {
            if ( ResourceState.ENABLED.equals(r.getState()) )
            {
                result.add(r);
                for ( Resource a : resourceService.getAncestors(r.getId()) )
                {
                    if ( ResourceState.ENABLED.equals(a.getState()) )
                    {
                        result.add(a);
                    }
                }
            }
        }
        return result;
    }
}
