/* Stand-in for the access control system's client library (outside code that cannot be had). */
package com.ingenta.acs.core.values;

import java.io.Serializable;

/**
 * Stand-in for the access control system's resource value object (outside library, not
 * available here).
 */
public class ACSResourceValue implements ACSResource, Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String type;
    private final String externalId;
    private final String state;

    public ACSResourceValue(String id, String type, String externalId, String state) {
        this.id = id;
        this.type = type;
        this.externalId = externalId;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getState() {
        return state;
    }

    @Override
    public String toString() {
        return "ACSResource[" + id + "," + type + "," + externalId + "," + state + "]";
    }
}
