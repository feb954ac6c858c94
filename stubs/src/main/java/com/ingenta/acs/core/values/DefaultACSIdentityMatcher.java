/* Stand-in for the access control system's client library (outside code that cannot be had). */
package com.ingenta.acs.core.values;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the access control system's query-by-example identity selector (outside
 * library, not available here). Every field set in the template must match: the id and the
 * property values ignoring case, name, type and state exactly. A template property whose value
 * is null matches nothing.
 */
public class DefaultACSIdentityMatcher implements ACSIdentityMatcher {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final String type;
    private final String state;
    private final Map<String, String> properties;

    @SuppressWarnings("unchecked")
    public DefaultACSIdentityMatcher(ACSIdentity template) {
        id = template.getId();
        name = template.getName();
        type = template.getType();
        state = template.getState();
        properties = new HashMap<String, String>(template.getPropertyMap());
    }

    public boolean matches(ACSIdentity identity) {
        if ((id != null && !id.equalsIgnoreCase(identity.getId()))
                || (name != null && !name.equals(identity.getName()))
                || (type != null && !type.equals(identity.getType()))
                || (state != null && !state.equals(identity.getState()))) {
            return false;
        }
        Map props = identity.getPropertyMap();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            Object v = props.get(e.getKey());
            if (e.getValue() == null || v == null || !e.getValue().equalsIgnoreCase(v.toString())) {
                return false;
            }
        }
        return true;
    }
}
