package com.bridatro.authentication.login.callback;

import java.io.InputStream;

import javax.security.auth.callback.Callback;

/**
 * Asks the handler for a resource of the web application. The name is a servlet context init
 * parameter whose value is the location of the resource: a path in the web application (also
 * tried under /WEB-INF/classes) or a URL.
 */
public class ResourceCallback implements Callback {

    private final String name;

    /**
     * Null when the parameter is not set or the resource cannot be opened. The login module must
     * close a stream it receives.
     */
    private InputStream resource = null;

    /**
     * @param name the name of the servlet context init parameter giving the resource location.
     */
    public ResourceCallback(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Called by the handler.
     */
    public void setResource(InputStream in) {
        resource = in;
    }

    /**
     * Called by the login module.
     */
    public InputStream getResource() {
        return resource;
    }
}
