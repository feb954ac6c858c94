/*
 * Stand-in for the skin (site branding and settings) of the maker's JSP skin library (outside code
 * that cannot be had). Only the members the project calls.
 */
package com.ingenta.jsp.skins;

import java.util.Properties;

/**
 * A skin backed by a properties file (see {@link SkinUtils}).
 */
public class Skin {

    private final Properties properties;

    Skin(Properties properties) {
        this.properties = properties;
    }

    /**
     * @return the skin's value for the key, or null when it has none
     */
    public String getProperty(String key) {
        return this.properties.getProperty(key);
    }

    /**
     * Names a resource of the skin, such as a template. The name is the skin's property
     * "&lt;type&gt;.&lt;name&gt;" (for example {@code velocity.password-reminder-email}), put under
     * the folder when one is given.
     *
     * @param folder folder the resource lies in, or null
     * @param name name of the resource
     * @param type kind of resource, for example "velocity"
     * @param defaultValue returned when the skin does not name the resource
     * @param required when true, a resource the skin does not name and that has no default is an
     *            error
     * @return the resource name
     * @throws IllegalStateException when a required resource is not named
     */
    public String getResource(String folder, String name, String type, String defaultValue, boolean required) {
        String value = this.properties.getProperty(type + "." + name, defaultValue);
        if (value == null) {
            if (required) {
                throw new IllegalStateException("skin names no " + type + " resource " + name);
            }
            return null;
        }
        return folder == null ? value : folder + "/" + value;
    }
}
