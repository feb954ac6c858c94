/*
 * Stand-in for the target interface of the maker's request-handling framework (outside code that
 * cannot be had).
 */
package com.ingenta.servlet;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Where a handled request goes next. The controller renders the target a handler returns.
 */
public interface Target {

    /**
     * Forwards to a view, or redirects the client.
     */
    void render(HandlerRequest request, HandlerResponse response) throws ServletException, IOException;
}
