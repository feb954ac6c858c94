package com.bridatro.acs.api.value.query;

import com.bridatro.acs.api.value.Identity;

/**
 * Query by example. An identity matches when every non-null field of the
 * template (id, name, type, state) equals its own, and it holds every
 * property of the template with an equal value. Null fields match anything;
 * no state is implied. Yields plain identities.
 */
public class SimpleIdentityQuery extends IdentityQuery
{
    private static final long serialVersionUID = 1L;

    private final Identity query = new Identity();

    /**
     * @return the template, to be filled in by the caller
     */
    public Identity getQuery()
    {
        return query;
    }

    @Override
    public String toString()
    {
        return "SimpleIdentityQuery[" + query + ", properties="
                + query.getProperties() + "]";
    }
}
