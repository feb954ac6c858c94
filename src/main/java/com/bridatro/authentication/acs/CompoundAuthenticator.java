/*
 * Combines several simple authenticators into one. Each setter and setUp is passed on to every
 * member. login runs the members one by one and folds their principal sets into logins: the first
 * result is taken whole, later ones are intersected under AND or added under OR, and AND stops as
 * soon as the running set is empty. getPrimaryPrincipals and getAuthenticationMethods read the
 * members, and the latter depends on the logins state left by the last login.
 */
package com.bridatro.authentication.acs;

import com.bridatro.acs.api.IdentityService;
import com.bridatro.user.Identity;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

class CompoundAuthenticator implements Authenticator
{
    private static final Logger LOG = Logger.getLogger (CompoundAuthenticator.class);

    /**
     * Held in a HashSet, so members run in no guaranteed order; under AND that order only affects
     * where the early stop happens.
     */
    private Set <Authenticator>         authenticators      = new HashSet <Authenticator> ();
    private boolean                     isAnd               = true;
    /**
     * Persists after login so that getAuthenticationMethods can test it; the first member's result
     * clears it on the next login.
     */
    private Set <Principal>             logins              = new HashSet <Principal> ();

    /**
     * construct an Authenticator implementation which consists of zero or more
     * simple authenticators.
     * <p>
     * the parameter requireAll defines whether multiple authenticators
     * are combined by the logical "and", or the logical "or".
     * 
     * @param cl
     *            the set of classes to instantiate this authenticator with
     * @param requireAll
     *            determines whether multiple authenticators are combined by
     *            logical "and" or "or"
     */
    CompoundAuthenticator (Set <Class <? extends Authenticator>> cl, boolean requireAll)
    {
        isAnd = requireAll;
        // isAnd is assigned before the members are built, although construction does not read it.
        createAuthenticators (cl);
    }

    public final void setIdentityService (IdentityService isrv)
    {
        LOG.log (Level.DEBUG, MessageFormat.format ("setIdentityService({0})", isrv));
        for (Authenticator a : authenticators)
        {
            a.setIdentityService (isrv);
        }
    }

    public void setContext (String ctx)
    {
        for (Authenticator a : authenticators)
        {
            a.setContext (ctx);
        }
    }

    public void setAttributes (Map <String, String> attributes)
    {
        for (Authenticator a : authenticators)
        {
            a.setAttributes (attributes);
        }
    }

    public void setUp ()
    {
        for (Authenticator a : authenticators)
        {
            a.setUp ();
        }
    }

    /**
     * Trace: member A returns {p1, p2} and B returns {p2}. Under AND, logins becomes {p2}; under
     * OR, it becomes {p1, p2}. Under AND, if A returns nothing, the loop breaks and B never runs.
     * The returned set is the internal logins field itself.
     */
    public Set <Principal> login ()
    {
        if (LOG.isDebugEnabled ())
        {
            LOG.log (Level.INFO, MessageFormat.format ("login using authenticators {0} with logical {1}", authenticators, isAnd ? "AND" : "OR"));
        }
        boolean firstTime = true;
        for (Authenticator a : authenticators)
        {
            Set <Principal> individualLogins = login (a);
            if (LOG.isDebugEnabled ())
            {
                LOG.log (Level.DEBUG, MessageFormat.format ("authenticator {0} returned {1} principal(s)", a, individualLogins.size ()));
            }
            // firstTime is still true for the first member even if that member failed, so an empty
            // first result starts the set empty.
            aggregateLogins (individualLogins, firstTime);
            // abort now when logical "and" is active and logins is empty
            if (isAnd && logins.isEmpty ())
            {
                break;
            }
            firstTime = false;
        }
        return logins;
    }

    private void createAuthenticators (Set <Class <? extends Authenticator>> clAuth)
    {
        LOG.log (Level.DEBUG, "createAuthenticators");
        authenticators.clear ();
        for (Class<? extends Authenticator> cl : clAuth)
        {
            // Members come from the same reflective constructor the controller uses, so
            // construction failures surface as RuntimeException.
            Authenticator a = ACSAuthenticationController.createSimpleAuthenticator (cl);
            authenticators.add (a);
        }
    }

    /**
     * A member's LoginException is turned into an empty result so the other members still run.
     * RuntimeExceptions propagate, and release runs for the member either way.
     */
    private Set<Principal> login (Authenticator a)
    {
        Set <Principal> set = Collections.emptySet (); // by default, no logins
        try
        {
            if (LOG.isDebugEnabled ())
            {
                LOG.log (Level.DEBUG, MessageFormat.format ("authenticating with {0}", a));
            }
            a.setUp ();
            set = a.login ();
        }
        catch (LoginException e)
        {
            LOG.log (Level.ERROR, MessageFormat.format ("Authenticator {0} threw a LoginException", a), e);
        }
        finally
        {
            a.release ();
        }
        return set;
    }

    /**
     * Aggregate a subset of identities found during authentication with prior individual authenticators.
     * @param set
     * @param firstTime
     */
    private void aggregateLogins (Set <Principal> set, boolean firstTime)
    {
        if (firstTime)
        {
            // first (or only) time through, just take everything.
            logins.clear ();
            logins.addAll (set);
        }
        else if (isAnd)
        {
            // Under AND, only principals that the current member also returned are kept.
            applyIntersection (logins, set);
        }
        else
        {
            logins.addAll (set);
        }
        if (LOG.isDebugEnabled ())
        {
            LOG.log (Level.DEBUG, MessageFormat.format ("aggregated logins set contains {0} principal(s)", logins.size ()));
        }
    }

    /**
     * Removal goes through the iterator, which is required to delete from s1 while iterating it.
     */
    private void applyIntersection (Set<Principal> s1, Set<Principal> s2)
    {
        if (LOG.isDebugEnabled ())
        {
            LOG.log (Level.DEBUG, MessageFormat.format ("intersecting: {0} with {1}", s1, s2));
        }
        Iterator <Principal> it = s1.iterator ();
        while (it.hasNext ())
        {
            Principal p = it.next ();
            boolean retain = contains (s2, p);
            if (LOG.isDebugEnabled ())
            {
                LOG.log (Level.DEBUG, MessageFormat.format ("retain {0}? {1}", p.getName (), retain));
            }
            if (!retain)
            {
                it.remove ();
            }
        }
    }

    /**
     * An Identity principal matches any Identity in the set for which isSameIdentity is true, so
     * equality is not required; non-Identity members of the set are ignored for it. Any other
     * principal needs an equals match.
     */
    private boolean contains (Set<Principal> set, Principal p)
    {
        Identity ident = null;
        if (p instanceof Identity)
        {
            ident = (Identity)p;
        }

        boolean contains = false;
        for (Principal q : set)
        {
            if (ident == null)
            {
                contains = q.equals (p);
            }
            else if (q instanceof Identity)
            {
                contains = ident.isSameIdentity ((Identity)q);
            }
            if (contains)
            {
                break;
            }
        }
        return contains;
    }

    public void release ()
    {
        for (Authenticator a : authenticators)
        {
            a.release ();
        }
    }

    /**
     * A fresh union of each member's primary principals, rebuilt on every call.
     */
    public Set<Principal> getPrimaryPrincipals ()
    {
        Set <Principal> primary = new HashSet <Principal> ();
        for (Authenticator a : authenticators)
        {
            primary.addAll (a.getPrimaryPrincipals ());
        }
        return primary;
    }

    /**
     * Empty unless the combined logins are non-empty; then each member adds whatever it reports
     * itself, and a member with nothing to report adds nothing.
     */
    public Set <AuthenticationMethod> getAuthenticationMethods ( )
    {
        Set <AuthenticationMethod> methods = new HashSet <AuthenticationMethod>();
        if (!logins.isEmpty ())
        {
            for (Authenticator a : authenticators)
            {
                methods.addAll (a.getAuthenticationMethods ());
            }
        }
        return methods;
    }

    boolean isAnd ()
    {
        return isAnd;
    }

    /**
     * A read-only view, which the controller uses to list members individually.
     */
    Set<Authenticator> getAuthenticators ()
    {
        return Collections.unmodifiableSet(authenticators);
    }
}
