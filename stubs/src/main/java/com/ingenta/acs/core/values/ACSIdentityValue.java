/* Stand-in for the access control system's client library (outside code that cannot be had). */
package com.ingenta.acs.core.values;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the access control system's identity value object (outside library, not
 * available here). Equal by id.
 */
public class ACSIdentityValue implements ACSIdentity, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String type;
    private String state;
    private Map<String, String> properties = new HashMap<String, String>();
    private Set<ACSLoginValue> logins = new LinkedHashSet<ACSLoginValue>();

    public ACSIdentityValue() {
    }

    public ACSIdentityValue(String id, String name, String type, String state) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.state = state;
    }

    /** Copies the fields and properties, not the logins. */
    public ACSIdentityValue(ACSIdentity other) {
        this(other.getId(), other.getName(), other.getType(), other.getState());
        setPropertyMap(other.getPropertyMap());
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getState() {
        return state;
    }

    public void addProperty(String name, String value) {
        properties.put(name, value);
    }

    public Map getPropertyMap() {
        return properties;
    }

    @SuppressWarnings("unchecked")
    public void setPropertyMap(Map properties) {
        this.properties = new HashMap<String, String>(properties);
    }

    /** Adds a login to those loaded with this identity. */
    public void addLogin(ACSLoginValue login) {
        logins.add(login);
    }

    public Set getLogins() {
        return logins;
    }

    public Set filterLoginsByState(String state) {
        Set<ACSLoginValue> found = new LinkedHashSet<ACSLoginValue>();
        for (ACSLoginValue l : logins) {
            if (state != null && state.equals(l.getState())) {
                found.add(l);
            }
        }
        return found;
    }

    public Map getAsMap(boolean nested) {
        return getAsMap(nested, false);
    }

    /**
     * Every caller passes {@code nested == false}; the properties are always nested under
     * {@code properties}.
     */
    public Map getAsMap(boolean nested, boolean withLogins) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("id", id);
        m.put("name", name);
        m.put("type", type);
        m.put("state", state);
        m.put("properties", new HashMap<String, String>(properties));
        if (withLogins) {
            Map<String, Object> lm = new LinkedHashMap<String, Object>();
            for (ACSLoginValue l : logins) {
                lm.put(l.getId(), l.getAsMap(nested));
            }
            m.put("logins", lm);
        }
        return m;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ACSIdentityValue) || id == null) {
            return false;
        }
        return id.equals(((ACSIdentityValue) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public String toString() {
        return "ACSIdentity[" + id + "," + type + "," + state + "," + name + "," + properties + "]";
    }
}
