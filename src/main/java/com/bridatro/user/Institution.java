package com.bridatro.user;

/**
 * An {@link Identity} of type {@link IdentityType#INSTITUTION}.
 */
public interface Institution extends Identity
{
}
