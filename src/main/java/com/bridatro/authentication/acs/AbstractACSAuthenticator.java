/*
 * Base class for authenticators that holds the identity service through final accessors. getQuery
 * defaults to null, so subclasses that query credentials override it. setUp and release do nothing
 * unless they are overridden.
 */
package com.bridatro.authentication.acs;

import com.bridatro.acs.api.IdentityService;
import com.bridatro.acs.api.value.query.CredentialQuery;

import java.text.MessageFormat;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

abstract class AbstractACSAuthenticator implements Authenticator
{
    private static final Logger         LOG         = Logger.getLogger (AbstractACSAuthenticator.class);

    private IdentityService             isrv        = null;

    public final void setIdentityService (IdentityService isrv)
    {
        LOG.log (Level.DEBUG, MessageFormat.format ("setIdentityService({0})", isrv));
        this.isrv = isrv;
    }

    public final IdentityService getIdentityService ()
    {
        return isrv;
    }

    protected CredentialQuery getQuery ()
    {
        return null;
    }

    public void setUp ()
    {
    }

    public void release ()
    {
    }
}
