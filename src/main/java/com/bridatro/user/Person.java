package com.bridatro.user;

/**
 * An {@link Identity} of type {@link IdentityType#PERSON}.
 */
public interface Person extends Identity
{
    /**
     * @return true if the person's profile is complete: the person has an id and its "incomplete"
     * property is absent or "false" (in any case).
     */
    boolean isComplete();
}
