/*
 * Contract for deciding whether an authenticated user's profile counts as complete.
 */
package com.bridatro.accesscontrol.web.validator;

import com.bridatro.user.AuthenticatedSubject;

import java.security.Principal;

public interface ProfileValidator
{
    public boolean isComplete (Principal user, AuthenticatedSubject subject);
}
