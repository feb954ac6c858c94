/* Stand-in for the access control system's client library (outside code that cannot be had). */
package com.ingenta.acs.core.values;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the access control system's login (one credential of an identity: a username
 * with password, an IP range, an external id or a referring URL), as this project's code uses
 * it (outside library, not available here). A getter of another kind of credential is null.
 */
public interface ACSLogin {

    String getId();

    void setId(String id);

    /** The id of the identity that owns this login. */
    String getACSIdentity();

    String getUsername();

    void setUsername(String username);

    String getContext();

    void setContext(String context);

    String getExternalId();

    void setExternalId(String externalId);

    String getReferringURL();

    String getState();

    void setState(String state);

    void setIPPart1Lo(int v);

    void setIPPart1Hi(int v);

    void setIPPart2Lo(int v);

    void setIPPart2Hi(int v);

    void setIPPart3Lo(int v);

    void setIPPart3Hi(int v);

    void setIPPart4Lo(int v);

    void setIPPart4Hi(int v);

    /** The IP range in the form {@code IPUtils.parseIPRange} reads, or null for other logins. */
    String getIPAddressRange();

    /** The live, mutable property map (name to String value). */
    Map getPropertyMap();

    boolean hasProperty(String name);

    /** The properties as name/value pairs. */
    Set<ACSProperty> getProperties();

    /**
     * A mutable map view: {@code loginId}, {@code identityId}, {@code context}, {@code state},
     * the one credential present ({@code username}, {@code ipaddress}, {@code externalId} or
     * {@code referringURL}), {@code properties} and {@code audit} (Maps). Never the password.
     */
    Map getAsMap(boolean nested);
}
