/* Stand-in for the access control system's client library (outside code that cannot be had). */
package com.ingenta.acs.core.values;

/**
 * Stand-in for the access control system's resource (a licensable thing, such as a journal,
 * known by type and external id), as this project's code uses it (outside library, not
 * available here). Its URI is the base URI of its type, "/", and its external id.
 */
public interface ACSResource {

    String getId();

    String getType();

    String getExternalId();

    String getState();
}
