/* Stand-in for the access control system's client library (outside code that cannot be had). */
package com.ingenta.acs.core.values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the access control system's licence value object (outside library, not
 * available here). Also used as a query template. Equality is object identity, so several new
 * licences (id still null) can share a set.
 */
public class ACSLicenceValue implements ACSLicence, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String identityId;
    private String resourceId;
    private String type;
    private String state;
    private Date validFrom;
    private Date validTo;
    private Map<String, String> properties = new HashMap<String, String>();
    private List<String> parents = new ArrayList<String>();

    public ACSLicenceValue() {
    }

    public ACSLicenceValue(String identityId, String resourceId, String type) {
        this(null, identityId, resourceId, type, null);
    }

    public ACSLicenceValue(String id, String identityId, String resourceId, String type, String state) {
        this.id = id;
        this.identityId = identityId;
        this.resourceId = resourceId;
        this.type = type;
        this.state = state;
    }

    /** A copy of another licence, given the id and state it should have. */
    public ACSLicenceValue(ACSLicence other, String id, String state) {
        this(id, other.getIdentityId(), other.getResourceId(), other.getType(), state);
        setValidFrom(other.getValidFrom());
        setValidTo(other.getValidTo());
        setPropertyMap(other.getPropertyMap());
        if (other instanceof ACSLicenceValue) {
            parents.addAll(((ACSLicenceValue) other).parents);
        }
    }

    public String getId() {
        return id;
    }

    public String getIdentityId() {
        return identityId;
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

    public String getResourceId() {
        return resourceId;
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

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    public Map getPropertyMap() {
        return properties;
    }

    @SuppressWarnings("unchecked")
    public void setPropertyMap(Map properties) {
        this.properties = new HashMap<String, String>(properties);
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date d) {
        validFrom = d == null ? null : new Date(d.getTime());
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date d) {
        validTo = d == null ? null : new Date(d.getTime());
    }

    /** Links a parent (template) licence by id. */
    public void addParent(String licenceId) {
        parents.add(licenceId);
    }

    /** The ids of the parent (template) licences. */
    public List<String> getParents() {
        return parents;
    }

    @Override
    public String toString() {
        return "ACSLicence[" + id + "," + identityId + "," + resourceId + "," + type + "," + state
                + "," + validFrom + "-" + validTo + "," + properties + "]";
    }
}
