/* Stand-in for the access control system's client library (outside code that cannot be had). */
package com.ingenta.acs.core.values;

import java.io.Serializable;

/**
 * Stand-in for the access control system's login selector (outside library, not available
 * here): decides which logins a query returns.
 */
public interface ACSLoginMatcher extends Serializable {

    boolean matches(ACSLogin login);
}
