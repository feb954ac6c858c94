/* Stand-in for the access control system's client library (outside code that cannot be had). */
package com.ingenta.acs.exception;

/**
 * Stand-in for the access control system's checked exception (outside library, not available
 * here). Its message is shown to users, so it is written for them.
 */
public class AcsException extends Exception {

    private static final long serialVersionUID = 1L;

    public AcsException(String message) {
        super(message);
    }
}
