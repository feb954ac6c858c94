/* Stand-in for the access control system's client library (outside code that cannot be had). */
package com.ingenta.acs.core.values;

import java.util.HashMap;
import java.util.Map;

import com.ingenta.acs.util.IPUtils;

/**
 * Stand-in for the access control system's query-by-example login selector (outside library,
 * not available here). Every field set in the template must match: the username ignoring case,
 * the other fields and properties exactly (a template property whose value is null matches
 * nothing). A template with an IP range matches the IP logins whose range overlaps it, so a
 * single address finds the ranges that contain it.
 */
public class DefaultACSLoginMatcher implements ACSLoginMatcher {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String identityId;
    private final String context;
    private final String state;
    private final String username;
    private final String externalId;
    private final String referringURL;
    private final String ipRange;
    private final Map<String, String> properties;

    @SuppressWarnings("unchecked")
    public DefaultACSLoginMatcher(ACSLogin template) {
        id = template.getId();
        identityId = template.getACSIdentity();
        context = template.getContext();
        state = template.getState();
        username = template.getUsername();
        externalId = template.getExternalId();
        referringURL = template.getReferringURL();
        ipRange = template.getIPAddressRange();
        properties = new HashMap<String, String>(template.getPropertyMap());
    }

    public boolean matches(ACSLogin login) {
        if ((id != null && !id.equals(login.getId()))
                || (identityId != null && !identityId.equals(login.getACSIdentity()))
                || (context != null && !context.equals(login.getContext()))
                || (state != null && !state.equals(login.getState()))
                || (username != null && !username.equalsIgnoreCase(login.getUsername()))
                || (externalId != null && !externalId.equals(login.getExternalId()))
                || (referringURL != null && !referringURL.equals(login.getReferringURL()))) {
            return false;
        }
        if (ipRange != null) {
            String other = login.getIPAddressRange();
            if (other == null) {
                return false;
            }
            int[][] t = IPUtils.parseIPRange(ipRange);
            int[][] l = IPUtils.parseIPRange(other);
            for (int i = 0; i < 4; i++) {
                if (t[0][i] > l[1][i] || l[0][i] > t[1][i]) {
                    return false;
                }
            }
        }
        Map props = login.getPropertyMap();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            if (e.getValue() == null || !e.getValue().equals(props.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
