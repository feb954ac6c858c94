/* Stand-in for the access control system's client library (outside code that cannot be had). */
package com.ingenta.acs.core.values;

import java.io.Serializable;

/**
 * Stand-in for the access control system's identity selector (outside library, not available
 * here): decides which identitys a query returns.
 */
public interface ACSIdentityMatcher extends Serializable {

    boolean matches(ACSIdentity identity);
}
