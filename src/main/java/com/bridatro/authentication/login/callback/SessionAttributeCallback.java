package com.bridatro.authentication.login.callback;

import javax.security.auth.callback.Callback;

/**
 * Reads or writes a String attribute of the HTTP session for a login module, in two modes. Built
 * with a name, it asks for the attribute to be read; built with a name and a value, it asks for
 * the attribute to be set, or removed when the value is null.
 */
public class SessionAttributeCallback implements Callback {

    private final String attributeName;

    private final boolean writeAction;

    private String attributeValue = null;

    /**
     * Read mode: the handler fills in the value of the attribute.
     * @param attributeName the name of the session attribute.
     */
    public SessionAttributeCallback(String attributeName) {
        this.attributeName = attributeName;
        this.writeAction = false;
    }

    /**
     * Write mode: the handler stores the value in the session, or removes the attribute when the
     * value is null.
     * @param attributeName the name of the session attribute.
     * @param attributeValue the value to store.
     */
    public SessionAttributeCallback(String attributeName, String attributeValue) {
        this.attributeName = attributeName;
        this.attributeValue = attributeValue;
        this.writeAction = true;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public boolean isWriteAction() {
        return writeAction;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    /**
     * Called by the handler in read mode.
     */
    public void setAttributeValue(String value) {
        attributeValue = value;
    }

    public String toString() {
        return super.toString() + ": " + attributeName;
    }
}
