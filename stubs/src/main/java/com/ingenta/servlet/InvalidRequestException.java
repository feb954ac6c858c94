/*
 * Stand-in for the invalid-request exception of the maker's request-handling framework (outside
 * code that cannot be had).
 */
package com.ingenta.servlet;

/**
 * The request cannot be handled as it stands.
 */
public class InvalidRequestException extends HandlerRuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidRequestException(String message) {
        super(null, message);
    }
}
