package com.bridatro.licencing;

/**
 * The kinds of licence the application knows. The ACS holds the type as the constant's name, so
 * the default <code>toString()</code> (the name) is kept: it is written with
 * <code>toString()</code> or <code>name()</code> and read back with <code>valueOf</code>.
 */
public enum LicenceType
{
    /** free access, e.g. a subscription, a grace period or free content */
    FREE,
    /** pay per download access */
    PDA,
    /** a carnet of downloads */
    CARNET,
    /** a contract giving access to a service */
    CONTRACT
}
