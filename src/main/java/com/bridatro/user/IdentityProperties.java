package com.bridatro.user;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Formats of {@link Identity} property values.
 */
public final class IdentityProperties
{
    /**
     * Date and time format of the ACS identity properties "lastUsedOn" and "adminLastUsedOn".
     * Year first, so the values sort as strings. A DateFormat is not thread-safe: clone it before use.
     */
    public static final DateFormat FMT_DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private IdentityProperties()
    { }
}
