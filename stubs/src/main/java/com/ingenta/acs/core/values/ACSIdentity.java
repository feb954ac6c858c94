/* Stand-in for the access control system's client library (outside code that cannot be had). */
package com.ingenta.acs.core.values;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the access control system's identity (a person, a group such as an institution,
 * or the guest), as this project's code uses it (outside library, not available here).
 * Types are {@code PERSON}, {@code GROUP} and {@code GUEST}.
 */
public interface ACSIdentity {

    String getId();

    String getName();

    String getType();

    void setType(String type);

    String getState();

    /** Sets a single-valued property, replacing any earlier value; the value may be null. */
    void addProperty(String name, String value);

    /** The live, mutable property map (name to String value). */
    Map getPropertyMap();

    /** Replaces all properties; a null value removes that property when the identity is saved. */
    void setPropertyMap(Map properties);

    /** Same as {@code getAsMap(nested, false)}. */
    Map getAsMap(boolean nested);

    /**
     * A mutable map view: {@code id}, {@code name}, {@code type}, {@code state},
     * {@code properties} (a Map) and, when {@code withLogins}, {@code logins} (login id to the
     * map of {@link ACSLogin#getAsMap(boolean)}).
     */
    Map getAsMap(boolean nested, boolean withLogins);

    /** The logins ({@link ACSLoginValue}s) in the given state. */
    Set filterLoginsByState(String state);

    /** The logins ({@link ACSLoginValue}s) loaded with this identity. */
    Set getLogins();
}
