package com.bridatro.acs.api.value;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An identity record of the ACS: a person, an institution (group), the guest
 * and so on. Also used as the template of a {@link com.bridatro.acs.api.value.query.SimpleIdentityQuery},
 * where a null field matches anything.
 *
 * <p>Two identities are equal when their ids are equal, whatever their other
 * fields or their class (an {@link AuthenticatedIdentity} equals the plain
 * identity it was built from), so a set keeps one entry per identity.
 */
public class Identity implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String id = null;

    private String name = null;

    /** ACS type string, e.g. "PERSON", "GROUP", "GUEST". */
    private String type = null;

    private IdentityState state = null;

    private Map<String, String> properties = new HashMap<String, String>();

    public Identity()
    {
    }

    /**
     * Copy the fields (and a copy of the properties) of another identity.
     */
    public Identity(Identity other)
    {
        this.id = other.id;
        this.name = other.name;
        this.type = other.type;
        this.state = other.state;
        this.properties = new HashMap<String, String>(other.properties);
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the ACS type string, e.g. "PERSON", "GROUP" or "GUEST"
     */
    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public IdentityState getState()
    {
        return state;
    }

    public void setState(IdentityState state)
    {
        this.state = state;
    }

    /**
     * @return the value of the property, or null if absent
     */
    public String getProperty(String name)
    {
        return properties.get(name);
    }

    public void setProperty(String name, String value)
    {
        properties.put(name, value);
    }

    /**
     * @return the properties of this identity (the object's own map)
     */
    public Map<String, String> getProperties()
    {
        return properties;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof Identity))
            return false;
        String other = ((Identity) obj).id;
        return id == null ? other == null : id.equals(other);
    }

    @Override
    public int hashCode()
    {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[id=" + id + ", name=" + name
                + ", type=" + type + ", state=" + state + "]";
    }
}
