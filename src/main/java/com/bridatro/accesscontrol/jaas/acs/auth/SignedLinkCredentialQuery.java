package com.bridatro.accesscontrol.jaas.acs.auth;

import com.bridatro.acs.api.value.AuthenticatedIdentity;
import com.bridatro.acs.api.value.Identity;
import com.bridatro.acs.api.value.IdentityState;
import com.bridatro.acs.api.value.Login;
import com.bridatro.acs.api.value.LoginState;
import com.bridatro.acs.api.value.query.AuthenticationQuery;
import com.bridatro.acs.api.value.query.CompoundIdentityQuery;
import com.bridatro.acs.api.value.query.IdentityQuery;
import com.bridatro.acs.api.value.query.SimpleIdentityQuery;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * IdentityQuery matching an enabled identity by identifier and, if a username
 * is given, an enabled login with that username in the context.  When both
 * conditions are present they must resolve to the same identity.
 */
public class SignedLinkCredentialQuery extends CompoundIdentityQuery
{
    /**
     * Serialization version identifier.
     */
    private static final long serialVersionUID = -4864620927591172435L;

    /**
     * Construct the conditions for this query.
     *
     * @param context Authentication context.
     * @param username User Name, may be null in which case only the identity
     *            identifier is queried.
     * @param identityId Identifier in ACS of the identity.
     */
    public SignedLinkCredentialQuery(String context,
                                     String username,
                                     String identityId)
    {
        Set<IdentityQuery> queries = new HashSet<IdentityQuery>();

        queries.add(getQueryByIdentityId(identityId));

        if (username != null)
        {
            queries.add(getQueryByUsername(context, username));
        }

        this.setConditions(queries);
    }

    /**
     * Retrieve the query object for a given username.
     *
     * @param context AccessControl context.
     * @param username Username by which we will be searching.
     *
     * @return Query object with which we will conduct the query.
     */
    private IdentityQuery getQueryByUsername(String context, String username)
    {
        AuthenticationQuery query = new AuthenticationQuery();
        Login login = query.getLoginQuery();
        login.setContext(context);
        login.setUsername(username);
        login.setState(LoginState.ENABLED);
        return query;
    }

    /**
     * Retrieve the query object for a given identity identifier.
     *
     * @param id Identifier in ACS for which we will be searching.
     *
     * @return Query object with which we will conduct the query.
     */
    private IdentityQuery getQueryByIdentityId(String id)
    {
        SimpleIdentityQuery query = new SimpleIdentityQuery();
        Identity identity = query.getQuery();
        identity.setId(id);
        identity.setState(IdentityState.ENABLED);
        return query;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof SignedLinkCredentialQuery
                && this.getConditions().equals(
                        ((SignedLinkCredentialQuery) obj).getConditions());
    }

    @Override
    public int hashCode()
    {
        return 0;
    }

    /**
     * Return the set of identities which will populate the subject.
     *
     * @param results Sets of identities matched in this query.
     * @return Identities to add to the subject.
     */
    protected Set<Identity> combine(Set<Set<Identity>> results)
    {
        Set<Identity> ret = null;

        Iterator<Set<Identity>> i = results.iterator();

        // Short circuit: if there is only one query, pass on the
        // results directly.
        if (this.getConditions().size() == 1)
        {
            ret = i.next();
        } else
        {
            Set<Identity> first = i.next();
            Set<Identity> second = i.next();
            if (first.isEmpty() || second.isEmpty())
            {
                ret = new HashSet<Identity>();
            } else
            {
                Identity firstIdentity = first.iterator().next();
                Identity secondIdentity = second.iterator().next();

                if (!firstIdentity.getId().equals(secondIdentity.getId()))
                {
                    ret = new HashSet<Identity>();
                } else
                {
                    // prefer the result which carries the authenticated login
                    if (firstIdentity instanceof AuthenticatedIdentity)
                    {
                        ret = first;
                    } else
                    {
                        ret = second;
                    }
                }
            }
        }

        return ret;
    }
}
