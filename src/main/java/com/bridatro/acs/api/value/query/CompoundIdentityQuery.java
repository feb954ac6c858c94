package com.bridatro.acs.api.value.query;

import com.bridatro.acs.api.value.Identity;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A query made of other queries (its conditions). It is evaluated by
 * evaluating every condition on its own, then handing the results, one per
 * condition, to {@link #combine(Set)}, which a subclass defines (union,
 * intersection, ...).
 */
public abstract class CompoundIdentityQuery extends IdentityQuery
{
    private static final long serialVersionUID = 1L;

    private Set<IdentityQuery> conditions = new HashSet<IdentityQuery>();

    public Set<IdentityQuery> getConditions()
    {
        return conditions;
    }

    public void setConditions(Set<IdentityQuery> conditions)
    {
        this.conditions = conditions;
    }

    /**
     * Combine the results of the conditions into the result of this query.
     *
     * @param results exactly one result per condition, in the iteration
     *            order of {@link #getConditions()}; equal results are kept as
     *            separate entries
     * @return the identities this query yields
     */
    protected abstract Set<Identity> combine(Set<Set<Identity>> results);

    /**
     * Entry point for the evaluating service: combine the results of the
     * conditions.
     *
     * @param results the result of each condition, in the iteration order of
     *            {@link #getConditions()}, one entry per condition
     * @return the identities this query yields
     */
    public final Set<Identity> combineResults(List<Set<Identity>> results)
    {
        final List<Set<Identity>> list = new ArrayList<Set<Identity>>(results);
        // a set view that keeps one entry per condition, even for equal results
        Set<Set<Identity>> view = new AbstractSet<Set<Identity>>()
        {
            @Override
            public Iterator<Set<Identity>> iterator()
            {
                return list.iterator();
            }

            @Override
            public int size()
            {
                return list.size();
            }
        };
        return combine(view);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[conditions=" + conditions + "]";
    }
}
