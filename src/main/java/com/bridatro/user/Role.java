package com.bridatro.user;

/**
 * The roles an {@link Identity} can play. The names are used as the names of the role groups
 * that the login modules build, and as role values in ACS identity and login properties.
 */
public enum Role
{
    Guest,
    Personal,
    Institutional,
    Administrator,
    Publisher,
    SubscriptionAgent,
    FulfilmentAgent,
    UserAdministrator;

    /**
     * <p>Get the Role named by an external value (ACS property, filter parameter, JSP argument).
     * The exact constant name is tried first, then the name ignoring case.</p>
     *
     * @param name the role name.
     * @return the matching Role.
     * @throws IllegalArgumentException if no Role has that name.
     */
    public static Role roleValue(String name)
    {
        for (Role r : values()) {
            if (r.name().equals(name)) {
                return r;
            }
        }
        for (Role r : values()) {
            if (r.name().equalsIgnoreCase(name)) {
                return r;
            }
        }
        throw new IllegalArgumentException("No role named " + name);
    }
}
