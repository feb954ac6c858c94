/*
 * Stand-in for the response wrapper of the maker's request-handling framework (outside code that
 * cannot be had). Only the members the project calls.
 */
package com.ingenta.servlet;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * An HTTP response as handlers see it.
 */
public class HandlerResponse extends HttpServletResponseWrapper {

    protected HandlerResponse(HttpServletResponse response) {
        super(response);
    }

    /**
     * @param request the request this response answers
     * @return the response itself when it already is a HandlerResponse, else a wrapper around it
     */
    public static HandlerResponse getInstance(HttpServletResponse response, HandlerRequest request) {
        if (response instanceof HandlerResponse) {
            return (HandlerResponse) response;
        }
        return new HandlerResponse(response);
    }
}
