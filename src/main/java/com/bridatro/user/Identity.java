package com.bridatro.user;

import java.io.Serializable;
import java.security.Principal;
import java.util.Map;
import java.util.Set;

/**
 * <p>A Principal standing for an ACS identity, as signed in through one of its logins.</p>
 *
 * <p>Two Identities are equal when they have the same type, id and login id;
 * {@link #isSameIdentity(Identity)} ignores the login.</p>
 */
public interface Identity extends Principal, Serializable
{
    /**
     * @return the ACS id of the identity; may be null.
     */
    String getId();

    /**
     * @return the type of the identity.
     */
    IdentityType getType();

    /**
     * @return the roles held by the identity; never null.
     */
    Set<Role> getRoles();

    /**
     * @return the ACS id of the login through which the identity was validated; may be null.
     */
    String getLoginId();

    /**
     * @return the ACS properties of the identity, read-only; keys whose value is null are kept.
     */
    Map<String, String> getProperties();

    /**
     * @param name the property name.
     * @return the value of the property, or null.
     */
    String getProperty(String name);

    /**
     * @param other another Identity.
     * @return true if both stand for the same ACS identity, whatever login each came through.
     */
    boolean isSameIdentity(Identity other);
}
