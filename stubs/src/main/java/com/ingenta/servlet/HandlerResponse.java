/*
 * Stand-in for the response wrapper of the maker's request-handling framework (outside code that
 * cannot be had). Only the members the project calls.
 */
package com.ingenta.servlet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * An HTTP response as handlers see it. A cookie added to any HandlerResponse while the web application
 * serves a request goes to the client of that request, also through a HandlerResponse kept from an
 * earlier request (as a login context keeps the callback handler of its sign-in).
 */
public class HandlerResponse extends HttpServletResponseWrapper {

    /** The response of the request served on this thread, recorded by {@link HandlerResponseFilter}. */
    static final ThreadLocal<HttpServletResponse> SERVED = new ThreadLocal<HttpServletResponse>();

    protected HandlerResponse(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void addCookie(Cookie cookie) {
        HttpServletResponse served = SERVED.get();
        if (served != null) {
            served.addCookie(cookie);
        } else {
            super.addCookie(cookie);
        }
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
