package com.bridatro.accesscontrol.jaas.acs.auth;

import com.bridatro.accesscontrol.api.value.AuthenticationMethod;
import com.bridatro.acs.api.value.Identity;
import com.bridatro.acs.api.value.query.IdentityQuery;
import com.bridatro.acs.api.value.query.RefererCredentialQuery;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Authenticator implementation for via HTTP referer field.
 *
 * The login() method should be provided with a map of credentials containing a
 * mapping using key RefererAcsAuthenticator.REFERER whose value
 * represents the credentials given by HTTP referer.
 *
 * Any identity carrying autoRegistration data following a successful login
 * is rejected.  Autoregistered accounts must first go through some kind of
 * activation process.
 */
public class RefererAcsAuthenticator extends AcsAuthenticator
{
    /**
     * Key which should be used for referer string.
     */
    public static final String REFERER = "REFERER_URL"; //$NON-NLS-1$

    @Override
    protected boolean containsSufficientCredentials()
    {
        return getCredentials().containsKey(REFERER);
    }

    @Override
    protected IdentityQuery getQuery()
    {
        RefererCredentialQuery query = new RefererCredentialQuery();
        query.setContext(getContext());
        query.setReferer(getCredentials().get(REFERER));
        return query;
    }

    @Override
    public Set<AuthenticationMethod> getAuthenticationMethods()
    {
        Set<AuthenticationMethod> method = null;

        if (isAuthenticated())
        {
            method = Collections.singleton(AuthenticationMethod.referer);
        } else
        {
            method = Collections.emptySet();
        }

        return method;
    }

    @Override
    protected Set<Identity> validate(Set<Identity> identities)
    {
        LOG.debug(MessageFormat.format("validate({0})", identities)); //$NON-NLS-1$

        Set<Identity> valid = new HashSet<>();

        for (Identity i : identities)
        {
            if (i.getProperty("autoRegistration") == null)
            {
                valid.add(i);
            } else if (LOG.isDebugEnabled())
            {
                LOG.debug("Rejecting " + i + " as it has not been activated");  //$NON-NLS-1$  //$NON-NLS-2$
            }
        }

        return valid;
    }
}
