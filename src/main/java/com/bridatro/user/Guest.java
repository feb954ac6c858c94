package com.bridatro.user;

/**
 * The {@link Identity} of type {@link IdentityType#GUEST}: a visitor who has not signed in.
 */
public interface Guest extends Identity
{
}
