/*
 * Stand-in for the checked handler exception of the maker's request-handling framework (outside
 * code that cannot be had).
 */
package com.ingenta.servlet;

/**
 * A failure while handling a request. The controller reports it as a ServletException.
 */
public class HandlerException extends Exception {

    private static final long serialVersionUID = 1L;

    public HandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
