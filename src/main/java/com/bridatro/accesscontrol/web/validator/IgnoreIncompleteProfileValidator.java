/*
 * Profile validator that accepts every user: isComplete only logs a debug message and returns true
 * whatever principal and subject it receives, so no profile is ever treated as incomplete.
 */
package com.bridatro.accesscontrol.web.validator;

import com.bridatro.user.AuthenticatedSubject;

import java.security.Principal;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * No-op validator.
 * 
 */
public class IgnoreIncompleteProfileValidator implements ProfileValidator
{
    private static final Logger LOG = Logger.getLogger (IgnoreIncompleteProfileValidator.class); 

    @Override
    public boolean isComplete (Principal user, AuthenticatedSubject subject)
    {
        LOG.log (Level.DEBUG, "isComplete(...)");
        return true;
    }

}
