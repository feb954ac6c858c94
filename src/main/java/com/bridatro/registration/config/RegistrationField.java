package com.bridatro.registration.config;

import java.text.MessageFormat;

/**
 * One registration form field: the request parameter it is read from, the identity or login
 * property it becomes, and how it is checked.
 */
public class RegistrationField {

    private final String inputName;

    private final String propertyName;

    private final String defaultValue;

    private final String validatorClassName;

    private final boolean acsProperty;

    private final boolean copyWithoutConversion;

    /**
     * @param inputName the request parameter name
     * @param propertyName the identity or login property name
     * @param defaultValue the value used when the parameter is absent or empty; may be null
     * @param validatorClassName the class name of the field's validator; null if none
     * @param acsProperty false for form-only fields (a password confirmation, say), which are not
     *            stored
     * @param copyWithoutConversion true for a display-only value copied under its property name
     *            as it is
     */
    public RegistrationField(String inputName, String propertyName, String defaultValue, String validatorClassName,
            boolean acsProperty, boolean copyWithoutConversion) {
        this.inputName = inputName;
        this.propertyName = propertyName;
        this.defaultValue = defaultValue;
        this.validatorClassName = validatorClassName;
        this.acsProperty = acsProperty;
        this.copyWithoutConversion = copyWithoutConversion;
    }

    public String getInputName() {
        return inputName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getValidatorClassName() {
        return validatorClassName;
    }

    public boolean isACSProperty() {
        return acsProperty;
    }

    public boolean shouldCopyWithoutConversion() {
        return copyWithoutConversion;
    }

    public String toString() {
        return MessageFormat.format("field {0} -> {1}", inputName, propertyName);
    }
}
