package com.bridatro.user;

/**
 * Features a {@link SignIn} may offer to its user.
 */
public enum AuthenticationFeature
{
    /** The password of the sign-in's login may be changed. */
    ChangePassword
}
