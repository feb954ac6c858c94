/*
 * Stand-in for the unchecked handler exception of the maker's request-handling framework (outside
 * code that cannot be had).
 */
package com.ingenta.servlet;

/**
 * An unchecked failure raised by or for a handler. The message names the handler's class when a
 * handler is given.
 */
public class HandlerRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HandlerRuntimeException(Handler handler, String message) {
        super(describe(handler, message));
    }

    public HandlerRuntimeException(Handler handler, String message, Throwable cause) {
        super(describe(handler, message), cause);
    }

    private static String describe(Handler handler, String message) {
        return handler == null ? message : handler.getClass().getName() + ": " + message;
    }
}
