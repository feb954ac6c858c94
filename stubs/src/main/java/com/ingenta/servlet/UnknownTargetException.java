/*
 * Stand-in for the unknown-target exception of the maker's request-handling framework (outside
 * code that cannot be had).
 */
package com.ingenta.servlet;

/**
 * Thrown when the handler mapping serving a request has no target for an outcome.
 */
public class UnknownTargetException extends HandlerRuntimeException {

    private static final long serialVersionUID = 1L;

    public UnknownTargetException(String message) {
        super(null, message);
    }
}
