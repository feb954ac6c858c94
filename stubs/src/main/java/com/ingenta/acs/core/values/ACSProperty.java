/* Stand-in for the access control system's client library (outside code that cannot be had). */
package com.ingenta.acs.core.values;

import java.io.Serializable;

/**
 * Stand-in for the access control system's name/value property of a login (outside library,
 * not available here).
 */
public class ACSProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    public ACSProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ACSProperty)) {
            return false;
        }
        ACSProperty p = (ACSProperty) o;
        return java.util.Objects.equals(name, p.name) && java.util.Objects.equals(value, p.value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
