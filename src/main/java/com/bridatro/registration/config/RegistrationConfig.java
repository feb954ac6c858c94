package com.bridatro.registration.config;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The fields of an identity, or of one kind of login, that a registration form carries. Fields
 * keep the order of the configuration, so that of two fields with the same property name the
 * later one wins.
 */
public class RegistrationConfig {

    /**
     * The request kind a login configuration applies to: a new registration, an update, or both.
     */
    public enum ActionType {
        create, update, all
    }

    private final ActionType action;

    private final boolean required;

    private final Set<RegistrationField> supportedFields = new LinkedHashSet<RegistrationField>();

    private final Set<RegistrationField> requiredFields = new LinkedHashSet<RegistrationField>();

    /**
     * @param action the request kind the configuration applies to
     * @param required true for the main login (and for an identity); an optional login is only
     *            made when all its required fields are given
     */
    public RegistrationConfig(ActionType action, boolean required) {
        this.action = action;
        this.required = required;
    }

    /**
     * @param fieldRequired true if the field's property must be present
     */
    public void addField(RegistrationField field, boolean fieldRequired) {
        supportedFields.add(field);
        if (fieldRequired) {
            requiredFields.add(field);
        }
    }

    public ActionType getAction() {
        return action;
    }

    public boolean isUpdate() {
        return action == ActionType.update;
    }

    public boolean isRequired() {
        return required;
    }

    public Set<RegistrationField> getSupportedFields() {
        return supportedFields;
    }

    public Set<RegistrationField> getRequiredFields() {
        return requiredFields;
    }
}
