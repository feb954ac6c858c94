/* Stand-in for the access control system's client library (outside code that cannot be had). */
package com.ingenta.acs.core.values;

import java.util.Date;
import java.util.Map;

/**
 * Stand-in for the access control system's licence (an identity's right to a resource, of a
 * type such as FREE, PDA, CARNET or CONTRACT), as this project's code uses it (outside library,
 * not available here). A null validity date means no bound.
 */
public interface ACSLicence {

    ACSLicence[] EMPTY_ARRAY = new ACSLicence[0];

    String getId();

    String getIdentityId();

    void setIdentityId(String identityId);

    String getResourceId();

    String getType();

    void setType(String type);

    String getState();

    /** Sets a single-valued property, replacing any earlier value. */
    void addProperty(String name, String value);

    boolean hasProperty(String name);

    /** The live, mutable property map (name to String value). */
    Map getPropertyMap();

    Date getValidFrom();

    void setValidFrom(Date d);

    Date getValidTo();

    void setValidTo(Date d);
}
