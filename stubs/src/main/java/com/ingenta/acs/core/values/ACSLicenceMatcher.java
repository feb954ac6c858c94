/* Stand-in for the access control system's client library (outside code that cannot be had). */
package com.ingenta.acs.core.values;

import java.io.Serializable;

/**
 * Stand-in for the access control system's licence selector (outside library, not available
 * here): decides which licences a query returns.
 */
public interface ACSLicenceMatcher extends Serializable {

    boolean matches(ACSLicence licence);
}
