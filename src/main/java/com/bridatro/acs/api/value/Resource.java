package com.bridatro.acs.api.value;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * A licensable resource (journal, issue, article, ...). In the ACS its URI is
 * the base URI of its type followed by "/" and its external id. A resource
 * found in the metastore carries a URI and the item's licensing properties
 * but no ACS id.
 *
 * <p>Two resources are equal when their ids are equal; when neither has an
 * id, when their URIs are equal.
 */
public class Resource implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String id = null;

    private String type = null;

    private URI uri = null;

    private String description = null;

    private ResourceState state = null;

    private Map<String, String> properties = new HashMap<String, String>();

    public Resource()
    {
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * @return the ACS resource type, key of its base URI
     */
    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public URI getURI()
    {
        return uri;
    }

    public void setURI(URI uri)
    {
        this.uri = uri;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public ResourceState getState()
    {
        return state;
    }

    public void setState(ResourceState state)
    {
        this.state = state;
    }

    public void setProperty(String name, String value)
    {
        properties.put(name, value);
    }

    /**
     * @return the properties of this resource (the object's own map)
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
        if (!(obj instanceof Resource))
            return false;
        Resource other = (Resource) obj;
        if (id != null || other.id != null)
            return id != null && id.equals(other.id);
        return uri == null ? other.uri == null : uri.equals(other.uri);
    }

    @Override
    public int hashCode()
    {
        if (id != null)
            return id.hashCode();
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public String toString()
    {
        return "Resource[id=" + id + ", type=" + type + ", uri=" + uri
                + ", state=" + state + "]";
    }
}
