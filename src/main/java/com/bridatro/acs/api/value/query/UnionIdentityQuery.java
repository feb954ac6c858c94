package com.bridatro.acs.api.value.query;

import com.bridatro.acs.api.value.Identity;

import java.util.HashSet;
import java.util.Set;

/**
 * The identities matched by any of the conditions.
 */
public class UnionIdentityQuery extends CompoundIdentityQuery
{
    private static final long serialVersionUID = 1L;

    /**
     * @param conditions the queries whose results are joined
     */
    public UnionIdentityQuery(Set<IdentityQuery> conditions)
    {
        setConditions(conditions);
    }

    @Override
    protected Set<Identity> combine(Set<Set<Identity>> results)
    {
        Set<Identity> ret = new HashSet<Identity>();
        for (Set<Identity> r : results)
        {
            ret.addAll(r);
        }
        return ret;
    }
}
