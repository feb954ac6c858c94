/*
 * Runs the delegates in list order as steps of a chain, each template keeping a frontier that
 * starts as the template itself. Each step sends the union of all frontiers to the delegate in one
 * batch call, and each template's frontier becomes what was found for its members. Those finds are
 * added to the template's result. The template is in its own result only if a delegate returns it,
 * and with no delegates every result is empty.
 */
package com.bridatro.accesscontrol.api.util;

import com.bridatro.accesscontrol.api.ResourceDiscoveryService;
import com.bridatro.acs.api.value.Resource;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Chains resource discovery services: the resources found by each delegate are looked up by the
 * next one (e.g. the metastore's licensable items, then the ACS resources for them). The
 * resources of a template are everything found for it at every step.
 */
public class CompoundResourceDiscoveryService implements ResourceDiscoveryService
{
    private List<ResourceDiscoveryService> delegates = new ArrayList<ResourceDiscoveryService>();

    public List<ResourceDiscoveryService> getDelegates()
    {
        return delegates;
    }

    public void setDelegates(List<ResourceDiscoveryService> delegates)
    {
        // The setter copies the list, but the getter returns the held list itself, so changes made
        // through it affect later lookups.
        this.delegates = new ArrayList<ResourceDiscoveryService>(delegates);
    }

    @Override
    public Set<Resource> getResources(Resource template) throws RemoteException
    {
        // The batch method puts a key for every template, so this lookup does not return null.
        return getResources(Collections.singleton(template)).get(template);
    }

    @Override
    public Map<Resource,Set<Resource>> getResources(Set<Resource> templates) throws RemoteException
    {
        Map<Resource,Set<Resource>> result = new LinkedHashMap<Resource,Set<Resource>>();
        // what the current step starts from, for each template
        Map<Resource,Set<Resource>> current = new LinkedHashMap<Resource,Set<Resource>>();
        for ( Resource t : templates )
        {
            result.put(t, new LinkedHashSet<Resource>());
            current.put(t, Collections.singleton(t));
        }
        for ( ResourceDiscoveryService d : delegates )
        {
            Set<Resource> input = new LinkedHashSet<Resource>();
            for ( Set<Resource> s : current.values() )
            {
                input.addAll(s);
            }
            // Once every frontier is empty the delegate is not called, and later steps add
            // nothing.
            Map<Resource,Set<Resource>> found = input.isEmpty()
                ? Collections.<Resource,Set<Resource>>emptyMap() : d.getResources(input);
            Map<Resource,Set<Resource>> next = new LinkedHashMap<Resource,Set<Resource>>();
            for ( Map.Entry<Resource,Set<Resource>> en : current.entrySet() )
            {
                Set<Resource> s = new LinkedHashSet<Resource>();
                for ( Resource r : en.getValue() )
                {
                    // A resource the delegate left out of its map counts as finding nothing.
                    Set<Resource> f = found.get(r);
                    if ( f != null )
                    {
                        s.addAll(f);
                    }
                }
                next.put(en.getKey(), s);
                // Results build up across steps: if step one maps A to {B, C} and step two maps B
                // to {D}, A ends with {B, C, D}.
                result.get(en.getKey()).addAll(s);
            }
            current = next;
        }
        return result;
    }
}
