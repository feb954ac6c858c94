package com.bridatro.acs.api.value;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A licence record of the ACS: an identity's right to a resource, of a type
 * ("FREE", "PDA", "CARNET", "CONTRACT", ...), valid from
 * <code>validFrom</code> to <code>validTo</code> inclusive (a null bound is
 * open). Two licences are equal when their ids are equal.
 */
public class Licence implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String id = null;

    private String identityId = null;

    private String resourceId = null;

    /** ACS licence type string. */
    private String type = null;

    private LicenceState state = null;

    private Date validFrom = null;

    private Date validTo = null;

    private Map<String, String> properties = new HashMap<String, String>();

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getIdentityId()
    {
        return identityId;
    }

    public void setIdentityId(String identityId)
    {
        this.identityId = identityId;
    }

    /**
     * @return the ACS id of the licensed resource
     */
    public String getResourceId()
    {
        return resourceId;
    }

    public void setResourceId(String resourceId)
    {
        this.resourceId = resourceId;
    }

    /**
     * @return the ACS licence type string, e.g. "FREE" or "PDA"
     */
    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public LicenceState getState()
    {
        return state;
    }

    public void setState(LicenceState state)
    {
        this.state = state;
    }

    /**
     * @return start of validity, or null if open
     */
    public Date getValidFrom()
    {
        return validFrom;
    }

    public void setValidFrom(Date validFrom)
    {
        this.validFrom = validFrom;
    }

    /**
     * @return end of validity (inclusive), or null if open
     */
    public Date getValidTo()
    {
        return validTo;
    }

    public void setValidTo(Date validTo)
    {
        this.validTo = validTo;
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
     * @return the properties of this licence (the object's own map)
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
        if (!(obj instanceof Licence))
            return false;
        String other = ((Licence) obj).id;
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
        return "Licence[id=" + id + ", identityId=" + identityId
                + ", resourceId=" + resourceId + ", type=" + type + ", state="
                + state + ", validFrom=" + validFrom + ", validTo=" + validTo
                + ", properties=" + properties + "]";
    }
}
