/*
 * Stand-in for the base handler class of the maker's request-handling framework (outside code that
 * cannot be had). Only the members the project calls.
 */
package com.ingenta.servlet;

import javax.servlet.ServletContext;

/**
 * Base class of handlers that keep the servlet context and resolve outcomes through the
 * {@link TargetFactory}. One instance serves every request.
 */
public abstract class SimpleHandler implements Handler {

    private ServletContext context = null;

    /**
     * Keeps the servlet context of the application.
     */
    public void init(ApplicationConfig config) throws HandlerRuntimeException {
        this.context = config.getServletContext();
    }

    public void dispose() {
        // nothing held
    }

    /**
     * @return this instance: it serves every request
     */
    public Handler getInstance() {
        return this;
    }

    /**
     * @return the servlet context saved by init
     */
    protected ServletContext getContext() {
        return this.context;
    }

    /**
     * Resolves an outcome of the mapping serving the request, scoped by {@link #getViewId}.
     *
     * @throws UnknownTargetException when the mapping has no target for the outcome
     */
    protected Target getTarget(HandlerRequest request, String outcome) {
        return TargetFactory.getInstance(this.context).getTarget(request, getViewId(request), outcome);
    }

    /**
     * @return the view id that scopes this handler's outcomes, or null for the plain outcome names
     */
    protected abstract String getViewId(HandlerRequest request);
}
