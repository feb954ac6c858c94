package com.bridatro.test;

import com.ingenta.acs.core.values.ACSIdentityValue;
import com.ingenta.acs.core.values.ACSLoginValue;

import stubs.acs.AcsStore;

/**
 * A test's own accounts in the one in-memory ACS store that tests and web application share.
 */
public final class Accounts {

    private Accounts() {
    }

    /**
     * Adds an ENABLED identity with the properties (name, value, ...) and its ENABLED login in
     * context "i": username the id, password the id + "-secret".
     *
     * @return false, adding nothing, when the store holds the identity already
     */
    public static boolean add(String id, String name, String type, String... properties) throws Exception {
        AcsStore store = AcsStore.getInstance();
        if (store.getIdentity(id) != null) {
            return false;
        }
        ACSIdentityValue identity = new ACSIdentityValue(id, name, type, "ENABLED");
        for (int i = 0; i < properties.length; i += 2) {
            identity.addProperty(properties[i], properties[i + 1]);
        }
        store.addIdentity(identity, null);
        ACSLoginValue login = new ACSLoginValue();
        login.setACSIdentity(id);
        login.setContext("i");
        login.setUsername(id);
        login.setState("ENABLED");
        store.addLogin(login, id + "-secret");
        return true;
    }
}
