/* Stand-in for the access control system's client library (outside code that cannot be had). */
package com.ingenta.acs.core.values;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the access control system's query-by-example licence selector (outside library,
 * not available here). Every field set in the template (id, identity, resource, type, state,
 * properties) must match exactly; validity dates are not compared. A template property whose
 * value is null matches nothing.
 */
public class DefaultACSLicenceMatcher implements ACSLicenceMatcher {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String identityId;
    private final String resourceId;
    private final String type;
    private final String state;
    private final Map<String, String> properties;

    @SuppressWarnings("unchecked")
    public DefaultACSLicenceMatcher(ACSLicence template) {
        id = template.getId();
        identityId = template.getIdentityId();
        resourceId = template.getResourceId();
        type = template.getType();
        state = template.getState();
        properties = new HashMap<String, String>(template.getPropertyMap());
    }

    public boolean matches(ACSLicence licence) {
        if ((id != null && !id.equals(licence.getId()))
                || (identityId != null && !identityId.equals(licence.getIdentityId()))
                || (resourceId != null && !resourceId.equals(licence.getResourceId()))
                || (type != null && !type.equals(licence.getType()))
                || (state != null && !state.equals(licence.getState()))) {
            return false;
        }
        Map props = licence.getPropertyMap();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            if (e.getValue() == null || !e.getValue().equals(props.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
