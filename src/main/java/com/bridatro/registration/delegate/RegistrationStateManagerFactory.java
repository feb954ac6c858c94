package com.bridatro.registration.delegate;

/**
 * Static factory. Every call builds a new RegistrationStateManager, so per-manager email settings,
 * login and login attributes are never shared between callers.
 */
public class RegistrationStateManagerFactory {

    //Predefined identifiers here - custom identifiers can be passed in
    //directly to obtain new RegistrationStateManager instances.
    public static final String USERNAME_CREATE = "USERNAME.CREATE";
    public static final String USERNAME_DELETE = "USERNAME.DELETE";
    public static final String IPADDRESS_CREATE = "IPADDRESS.CREATE";
    public static final String IPADDRESS_UPDATE = "IPADDRESS.UPDATE";
    public static final String IPADDRESS_DELETE = "IPADDRESS.DELETE";

    /**
     * Private so the class is used only through its static methods.
     */
    private RegistrationStateManagerFactory() { }

    /**
     * Returns a RegistrationStateManager configured to manage the state
     * transitions for creating a new username login. The state workflow
     * identifier is RegistrationStateManagerFactory.USERNAME_CREATE
     * @return RegistrationStateManager
     * */
    public static RegistrationStateManager getUsernameCreateManager() {
        return new RegistrationStateManager(USERNAME_CREATE);
    }

    /**
     * Returns a RegistrationStateManager configured to manage the state
     * transitions for deleting a username login. The state workflow
     * identifier is RegistrationStateManagerFactory.USERNAME_DELETE
     * @return RegistrationStateManager
     * */
    public static RegistrationStateManager getUsernameDeleteManager() {
        return new RegistrationStateManager(USERNAME_DELETE);
    }

    /**
     * Returns a RegistrationStateManager configured to manage the state
     * transitions for creating a new ipaddress login. The state workflow
     * identifier is RegistrationStateManagerFactory.IPADDRESS_CREATE
     * @return RegistrationStateManager
     * */
    public static RegistrationStateManager getIpaddressCreateManager() {
        return new RegistrationStateManager(IPADDRESS_CREATE);
    }

    /**
     * Returns a RegistrationStateManager configured to manage the state
     * transitions for updating a existing ipaddress login. The state workflow
     * identifier is RegistrationStateManagerFactory.IPADDRESS_UPDATE
     * @return RegistrationStateManager
     * */
    public static RegistrationStateManager getIpaddressUpdateManager() {
        return new RegistrationStateManager(IPADDRESS_UPDATE);
    }

    /**
     * Returns a RegistrationStateManager configured to manage the state
     * transitions for deleting a ipaddress login. The state workflow
     * identifier is RegistrationStateManagerFactory.IPADDRESS_DELETE
     * @return RegistrationStateManager
     * */
    public static RegistrationStateManager getIpaddressDeleteManager() {
        return new RegistrationStateManager(IPADDRESS_DELETE);
    }

    /**
     * Returns a RegistrationStateManager configured to manage the state
     * transitions for a custom login transaction. The identifier
     * needs to match a configured state workflow.
     **/
    public static RegistrationStateManager getCustomManager(String identifier) {
        // The identifier is passed through unchanged. Check hasConfiguration() on the result
        // before relying on its states, since the send methods read config without a null check.
        return new RegistrationStateManager(identifier);
    }

}
