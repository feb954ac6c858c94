package com.bridatro.user;

/**
 * The kinds of {@link Identity}. The constant names are the ACS identity type names (except ACS
 * "GROUP", which the principal factories map to {@link #INSTITUTION}), so {@code valueOf} reads ACS
 * data and {@code toString()} gives the same name back.
 */
public enum IdentityType
{
    PERSON,
    INSTITUTION,
    GUEST;

    /**
     * Second name of {@link #PERSON}: the same constant, so either name passes the {@code ==} and
     * {@code equals} tests made with the other.
     */
    public static final IdentityType PERSONAL = PERSON;
}
