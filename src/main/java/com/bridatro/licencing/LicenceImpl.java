package com.bridatro.licencing;

import java.util.HashMap;
import java.util.Map;

/**
 * Application licence: grants a resource to an identity with a licence type and properties.
 */
public class LicenceImpl implements Licence
{
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String resourceId;
    private final String identityId;
    private final LicenceType type;
    private final Map<String,String> properties = new HashMap<String,String>();

    /**
     * Construct a licence that has no id (one not held in the ACS).
     *
     * @param resourceId the resource licensed
     * @param identityId the identity holding the licence
     * @param type the licence type
     * @param props the licence properties, copied
     */
    public LicenceImpl(String resourceId, String identityId, LicenceType type, Map<String,String> props)
    {
        this(resourceId, identityId, type, props, null);
    }

    /**
     * Construct.
     *
     * @param resourceId the resource licensed
     * @param identityId the identity holding the licence
     * @param type the licence type
     * @param props the licence properties, copied
     * @param id the licence id
     */
    public LicenceImpl(String resourceId, String identityId, LicenceType type, Map<String,String> props, String id)
    {
        this.resourceId = resourceId;
        this.identityId = identityId;
        this.type = type;
        this.id = id;
        if ( props != null )
        {
            properties.putAll(props);
        }
    }

    public String getId()
    {
        return id;
    }

    public String getIdentityId()
    {
        return identityId;
    }

    public String getResourceId()
    {
        return resourceId;
    }

    public Map<String,String> getProperties()
    {
        return properties;
    }

    public String getProperty(String key)
    {
        return properties.get(key);
    }

    public LicenceType getType()
    {
        return type;
    }

    @Override
    public String toString()
    {
        return "LicenceImpl[id=" + id + ", type=" + type + ", identityId=" + identityId
            + ", resourceId=" + resourceId + ", properties=" + properties + "]";
    }
}
