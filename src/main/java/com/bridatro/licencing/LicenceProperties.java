package com.bridatro.licencing;

/**
 * Values of the licence properties known to the licencing module.
 */
public final class LicenceProperties
{
    /**
     * The kind of free access a FREE licence gives, held as the <code>freeType</code> property
     * (the constant's name, through the default <code>toString()</code>).
     */
    public enum FreeLicenceType
    {
        /** free content */
        Free,
        /** a PDA licence in credit */
        Pda,
        /** a grace period after a subscription ends */
        Grace
    }

    private LicenceProperties() {}
}
