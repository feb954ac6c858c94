/* Stand-in for the access control system's client library (outside code that cannot be had). */
package com.ingenta.acs.core.values;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.ingenta.acs.util.IPUtils;

/**
 * Stand-in for the access control system's login value object (outside library, not available
 * here). Also used as a query template: only the fields that are set take part in a match.
 */
public class ACSLoginValue implements ACSLogin, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String identityId;
    private String context;
    private String state;
    private String username;
    private String externalId;
    private String referringURL;
    /** Low and high bound of each octet; both null when this is not an IP login. */
    private int[] ipLo;
    private int[] ipHi;
    private Map<String, String> properties = new HashMap<String, String>();
    private Map<String, String> audit = new HashMap<String, String>();

    public ACSLoginValue() {
    }

    /** A copy of another login, without any password. */
    public ACSLoginValue(ACSLoginValue other) {
        id = other.id;
        identityId = other.identityId;
        context = other.context;
        state = other.state;
        username = other.username;
        externalId = other.externalId;
        referringURL = other.referringURL;
        ipLo = other.ipLo == null ? null : other.ipLo.clone();
        ipHi = other.ipHi == null ? null : other.ipHi.clone();
        properties = new HashMap<String, String>(other.properties);
        audit = new HashMap<String, String>(other.audit);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getACSIdentity() {
        return identityId;
    }

    public void setACSIdentity(String identityId) {
        this.identityId = identityId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getReferringURL() {
        return referringURL;
    }

    public void setReferringURL(String referringURL) {
        this.referringURL = referringURL;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setIPPart1Lo(int v) {
        setIP(0, true, v);
    }

    public void setIPPart1Hi(int v) {
        setIP(0, false, v);
    }

    public void setIPPart2Lo(int v) {
        setIP(1, true, v);
    }

    public void setIPPart2Hi(int v) {
        setIP(1, false, v);
    }

    public void setIPPart3Lo(int v) {
        setIP(2, true, v);
    }

    public void setIPPart3Hi(int v) {
        setIP(2, false, v);
    }

    public void setIPPart4Lo(int v) {
        setIP(3, true, v);
    }

    public void setIPPart4Hi(int v) {
        setIP(3, false, v);
    }

    /** The first bound set makes this an IP login covering 0.0.0.0-255.255.255.255. */
    private void setIP(int octet, boolean low, int v) {
        if (ipLo == null) {
            ipLo = new int[] {0, 0, 0, 0};
            ipHi = new int[] {255, 255, 255, 255};
        }
        if (low) {
            ipLo[octet] = v;
        } else {
            ipHi[octet] = v;
        }
    }

    public String getIPAddressRange() {
        return ipLo == null ? null : IPUtils.formatIPRange(ipLo, ipHi);
    }

    /** Sets the IP range from the text form {@code IPUtils.parseIPRange} reads; null clears it. */
    public void setIPAddressRange(String range) {
        if (range == null) {
            ipLo = null;
            ipHi = null;
        } else {
            int[][] r = IPUtils.parseIPRange(range);
            ipLo = r[0];
            ipHi = r[1];
        }
    }

    public void addProperty(String name, String value) {
        properties.put(name, value);
    }

    public Map getPropertyMap() {
        return properties;
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    public Set<ACSProperty> getProperties() {
        Set<ACSProperty> s = new LinkedHashSet<ACSProperty>();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            s.add(new ACSProperty(e.getKey(), e.getValue()));
        }
        return s;
    }

    /** The live audit map: {@code comments} and similar notes about this login. */
    public Map<String, String> getAuditMap() {
        return audit;
    }

    /** Every caller passes {@code nested == false}; the result is always the nested form. */
    public Map getAsMap(boolean nested) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("loginId", id);
        m.put("identityId", identityId);
        m.put("context", context);
        m.put("state", state);
        if (username != null) {
            m.put("username", username);
        }
        if (ipLo != null) {
            m.put("ipaddress", getIPAddressRange());
        }
        if (externalId != null) {
            m.put("externalId", externalId);
        }
        if (referringURL != null) {
            m.put("referringURL", referringURL);
        }
        m.put("properties", new HashMap<String, String>(properties));
        m.put("audit", new HashMap<String, String>(audit));
        return m;
    }

    @Override
    public String toString() {
        String cred = username != null ? "username=" + username
                : ipLo != null ? "ip=" + getIPAddressRange()
                : externalId != null ? "externalId=" + externalId
                : "referringURL=" + referringURL;
        return "ACSLogin[" + id + "," + identityId + "," + context + "," + state + "," + cred + "," + properties + "]";
    }
}
