/*
 * Stand-in for the handler interface of the maker's request-handling framework (outside code that
 * cannot be had). Only the members the project calls.
 */
package com.ingenta.servlet;

/**
 * A request handler run by {@link HandlerServlet}. The controller calls {@link #init} once, then for
 * every request {@link #getInstance()} and {@code handle} on the returned instance, and
 * {@link #dispose()} at shutdown.
 */
public interface Handler {

    /**
     * Called once, before the first request, with the application configuration.
     */
    void init(ApplicationConfig config) throws HandlerRuntimeException;

    /**
     * Called once when the application shuts down.
     */
    void dispose();

    /**
     * @return the handler that serves the current request: this instance, or a per-request copy
     */
    Handler getInstance();

    /**
     * Handles one request.
     *
     * @return the target to render: a view to forward to, or a redirect
     */
    Target handle(HandlerRequest request, HandlerResponse response) throws HandlerException;
}
