/*
 * Picks and runs authenticators according to which attribute keys the caller supplies. A static
 * block maps each simple authenticator class to the set of attribute names it declares as
 * required. The setters for identity service, context, guest handling and attribute map must be
 * called before authenticate. authenticate then chooses no authenticator, a guest one, a single
 * one or a compound one, runs setUp, login and release on it, and stores the resulting user
 * principal in the login module's shared state. getAuthenticationMethods reads the authenticator
 * left in place by the most recent authenticate call.
 */
package com.bridatro.authentication.acs;

import com.bridatro.acs.api.IdentityService;
import com.bridatro.authentication.login.LoginModuleConstants;

import java.lang.reflect.Field;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ACSAuthenticationController
{
    private static final Logger         LOG             = Logger.getLogger (ACSAuthenticationController.class);
    /**
     * Name of the static String[] field that each simple authenticator class must declare so the
     * static block can find its required attribute names.
     */
    private static final String         REQUIRED_ATTRIBUTES = "REQUIRED_ATTRIBUTES";
    /**
     * Keyed by required-name set; if two classes declared equal sets, the one later in the class
     * array would replace the earlier one.
     */
    private static final Map <Set<String>, Class <? extends Authenticator>> SIMPLE_AUTH;


    private String                      context         = null;
    private boolean                     allowGuest      = false;
    private IdentityService             isrv            = null;
    private String                      guestId         = null;
    private Map <String, String>        attributeMap    = null;
    /**
     * Chosen by populateAuthenticator and kept after authenticate so that getAuthenticationMethods
     * can report on it.
     */
    private Authenticator               authenticator   = null;

    /**
     * getDeclaredField finds only a field declared on the class itself, and f.get(null) reads it
     * as a static field. A class that lacks the field or fails to load it is logged and left out,
     * so class initialisation still succeeds.
     */
    static
    {
        Map <Set<String>, Class <? extends Authenticator>> m = new HashMap <Set<String>, Class <? extends Authenticator>>();
        Class [] clAuth = new Class [] { UsernamePasswordAuthenticator.class, ExternalIdAuthenticator.class, IPAddressAuthenticator.class,
                RefererAuthenticator.class, SignedLinkAuthenticator.class };
        for (Class <? extends Authenticator> clazz : clAuth)
        {
            Field f;
            try
            {
                f = clazz.getDeclaredField (REQUIRED_ATTRIBUTES);
                // A field of any other type is skipped silently, and that class can then never be
                // selected.
                if (String[].class.equals(f.getType()))
                {
                    String[] required = (String[]) f.get (null);
                    Set<String> fields = new HashSet<String>();
                    for (String s : required) {
                        fields.add (s);
                    }
                    // The set is wrapped as unmodifiable because it serves as a hash key and must
                    // not change after insertion.
                    m.put (Collections.unmodifiableSet (fields), clazz);
                }
            }
            catch (Exception e)
            {
                LOG.log (Level.ERROR, MessageFormat.format ("unable to obtain configuration for authenticator {0}", clazz), e);
            }
        }
        SIMPLE_AUTH = Collections.unmodifiableMap (m);
    }

    /**
     * Injects the identity service.
     * 
     * @param isrv The identity service required to perform the authentications.
     */
    public void setIdentityService (IdentityService isrv)
    {
        LOG.log (Level.DEBUG, MessageFormat.format ("setIdentityService({0})", isrv));
        this.isrv = isrv;
    }

    public String getContext ()
    {
        return context;
    }

    public void setContext (String context)
    {
        if (LOG.isDebugEnabled ())
        {
            LOG.log (Level.DEBUG, MessageFormat.format ("setContext({0})", context));
        }
        this.context = context;
    }

    public boolean isGuestAllowed ()
    {
        return allowGuest;
    }

    public void setGuestAllowed (boolean value)
    {
        allowGuest = value;
    }

    public void setGuestIdentityId (String value)
    {
        guestId = value;
    }

    public Map <String, String> getAttributeMap ()
    {
        return attributeMap;
    }

    public void setAttributeMap (Map <String, String> attributeMap)
    {
        if (LOG.isDebugEnabled ())
        {
            LOG.log (Level.DEBUG, MessageFormat.format ("setAttributeMap(keys:{0})", attributeMap.keySet ()));
        }
        this.attributeMap = attributeMap;
    }

    /**
     * Returns every class whose required names are all keys of attributeMap, which must already be
     * set. For example, keys {externalId, lang} select ExternalIdAuthenticator, whose required set
     * is {externalId}, along with any other class whose set is also covered.
     */
    private Set<Class <? extends Authenticator>> getAuthenticatorClasses ()
    {
        Set<Class <? extends Authenticator>> set = new HashSet<Class <? extends Authenticator>>();
        for (Map.Entry <Set<String>, Class <? extends Authenticator>> en : SIMPLE_AUTH.entrySet ())
        {
            if (attributeMap.keySet ().containsAll (en.getKey ()))
            {
                set.add (en.getValue ());
            }
        }
        return set;
    }

    private void populateAuthenticator (boolean isAnd)
    {
        Set<Class <? extends Authenticator>> cl = getAuthenticatorClasses ();

        switch (cl.size ())
        {
            // No class matched, so a guest authenticator is used, and only when guest access is
            // allowed.
            case 0:
                if (allowGuest)
                {
                    authenticator = new GuestAuthenticator (guestId);
                }
                break;
            case 1:
                authenticator = createSimpleAuthenticator (cl.iterator ().next ());
                break;
            default:
                // Several classes matched; isAnd decides whether their results are intersected or
                // merged.
                authenticator = new CompoundAuthenticator (cl, isAnd);
                break;
        }
        // Wiring happens after construction. A compound authenticator forwards each value to its
        // members, and a guest authenticator ignores context and attributes.
        if (authenticator != null)
        {
            authenticator.setContext (getContext ());
            authenticator.setAttributes (getAttributeMap ());
            authenticator.setIdentityService (isrv);
        }
        if (LOG.isDebugEnabled ())
        {
            LOG.log (Level.DEBUG, MessageFormat.format ("using authenticator {0}", authenticator));
        }
    }

    /**
     * Package-visible so that CompoundAuthenticator builds its members the same way. Each class
     * needs an accessible no-argument constructor, and construction failures are rethrown
     * unchecked.
     */
    static Authenticator createSimpleAuthenticator (Class <? extends Authenticator> cl)
    {
        Authenticator a = null;
        try
        {
            a = cl.newInstance ();
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException ("unable to construct authenticator", e);
        }
        catch (InstantiationException e)
        {
            throw new RuntimeException ("unable to construct authenticator", e);
        }
        return a;
    }

    /**
     * A LoginException is logged and swallowed, so the caller gets an empty set and sharedState is
     * left untouched. A RuntimeException is logged and rethrown. In every case release runs in the
     * finally block once setUp has been reached.
     */
    public Set <Principal> authenticate (Subject subject, Map sharedState, boolean isAnd)
    {
        if (LOG.isDebugEnabled ())
        {
            LOG.log (Level.DEBUG, MessageFormat.format ("authenticate({0})", isAnd));
        }
        populateAuthenticator (isAnd);
        Set <Principal> principals = new HashSet <Principal> ();
        Principal userPrincipal = null;
        if (authenticator == null)
        {
            LOG.log (Level.WARN, "no authenticator is present");
        }
        else
        {
            try
            {
                authenticator.setUp ();
                principals.addAll (authenticator.login ());
                // The user principal is derived only from the primary principals, not from
                // inherited ones added by login.
                userPrincipal = PrincipalFactory.getUserPrincipal (authenticator.getPrimaryPrincipals ());
            }
            catch (LoginException e)
            {
                LOG.log (Level.ERROR, "authenticator threw a LoginException");
            }
            catch (RuntimeException e)
            {
                LOG.log (Level.ERROR, "authenticator threw a RuntimeException", e);
                throw e;
            }
            finally
            {
                authenticator.release ();
            }
        }
        if (userPrincipal == null)
        {
            LOG.log (Level.INFO, "No UserPrincipal");
        }
        else
        {
            LOG.log (Level.INFO, MessageFormat.format ("setting UserPrincipal: {0}", userPrincipal.getName ()));
            // The principal is written under the shared key only when one was found, so an earlier
            // value stays in place otherwise.
            sharedState.put (LoginModuleConstants.SHARED_USER_PRINCIPAL, userPrincipal);
        }
        return principals;
    }

    /**
     * Union over the members of the current authenticator; it is empty when authenticate has not
     * chosen one.
     */
    public Set<AuthenticationMethod> getAuthenticationMethods ( )
    {
        Set<AuthenticationMethod> set = new HashSet <AuthenticationMethod> ();
        for (Authenticator a : authenticatorSet ())
        {
            Set<AuthenticationMethod> m = a.getAuthenticationMethods ();
            set.addAll (m);
        }

        return set;
    }

    /**
     * A compound authenticator is flattened into its members so that each member's methods are
     * collected directly.
     */
    private Set<Authenticator> authenticatorSet ()
    {
        Set<Authenticator> auth = null;

        if (authenticator instanceof CompoundAuthenticator)
        {
            auth = ((CompoundAuthenticator)authenticator).getAuthenticators ();
        }
        else if (authenticator == null)
        {
            auth = Collections.emptySet ();
        }
        else
        {
            auth = Collections.singleton (authenticator);
        }
        return auth;
    }
}
