package com.bridatro.licencing;

import java.io.Serializable;
import java.util.Map;

/**
 * A Licence grants an item to an identity.
 */

public interface Licence extends Serializable {

    /**
     * @return licence id
     */
    String getId();

    /**
     * @return identity id
     */
    String getIdentityId();

    /**
     * @return resource id
     */
    String getResourceId();

    /**
     * @return the properties used to create the licence.
     */
    Map<String,String> getProperties();

    /**
     * Get a property value.
     * @param key the property key.
     * @return the property value.
     */
    String getProperty(String key);
    
    /**
     * @return the licence type
     */
    LicenceType getType();

}
