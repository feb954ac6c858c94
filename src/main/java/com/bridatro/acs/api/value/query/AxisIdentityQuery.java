package com.bridatro.acs.api.value.query;

import com.bridatro.acs.api.value.Identity;

import java.util.HashSet;
import java.util.Set;

/**
 * Query for the identities reached from the origin identities along an axis
 * of the hierarchy, followed transitively, not including the origins
 * themselves (unless reached through a cycle). The result is the union over
 * all origins, as plain identities, with no filter on state or properties.
 */
public class AxisIdentityQuery extends IdentityQuery
{
    private static final long serialVersionUID = 1L;

    private QueryAxis axis = null;

    private Set<Identity> originIdentities = new HashSet<Identity>();

    public QueryAxis getAxis()
    {
        return axis;
    }

    public void setAxis(QueryAxis axis)
    {
        this.axis = axis;
    }

    public Set<Identity> getOriginIdentities()
    {
        return originIdentities;
    }

    public void setOriginIdentities(Set<Identity> originIdentities)
    {
        this.originIdentities = originIdentities;
    }

    @Override
    public String toString()
    {
        return "AxisIdentityQuery[axis=" + axis + ", origins="
                + originIdentities + "]";
    }
}
