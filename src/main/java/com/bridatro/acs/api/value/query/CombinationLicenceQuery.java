package com.bridatro.acs.api.value.query;

import com.bridatro.acs.api.value.LicenceState;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * Query for licences, passed to
 * {@link com.bridatro.acs.api.LicenceService#query(CombinationLicenceQuery)}.
 * Every field that is not null is a condition, and a licence must meet them
 * all:
 * <ul>
 * <li>its identity id is in <code>identityIds</code>;</li>
 * <li>its resource id is in <code>resourceIds</code>;</li>
 * <li>its type string is in <code>types</code>;</li>
 * <li>its state is in <code>states</code>;</li>
 * <li><code>date</code> lies within its validity: not before
 * <code>validFrom</code> and not after <code>validTo</code>, a null bound
 * being open.</li>
 * </ul>
 * A null field means any; an empty set matches nothing.
 */
public class CombinationLicenceQuery implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Set<String> identityIds = null;

    private Set<String> resourceIds = null;

    private Set<String> types = null;

    private Set<LicenceState> states = null;

    private Date date = null;

    public Set<String> getIdentityIds()
    {
        return identityIds;
    }

    public void setIdentityIds(Set<String> identityIds)
    {
        this.identityIds = identityIds;
    }

    public Set<String> getResourceIds()
    {
        return resourceIds;
    }

    public void setResourceIds(Set<String> resourceIds)
    {
        this.resourceIds = resourceIds;
    }

    public Set<String> getTypes()
    {
        return types;
    }

    public void setTypes(Set<String> types)
    {
        this.types = types;
    }

    public Set<LicenceState> getStates()
    {
        return states;
    }

    public void setStates(Set<LicenceState> states)
    {
        this.states = states;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    @Override
    public String toString()
    {
        return "CombinationLicenceQuery[identityIds=" + identityIds
                + ", resourceIds=" + resourceIds + ", types=" + types
                + ", states=" + states + ", date=" + date + "]";
    }
}
