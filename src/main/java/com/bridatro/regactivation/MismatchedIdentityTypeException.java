package com.bridatro.regactivation;

/**
 * An auto-registered identity cannot be linked to or merged with an identity of another type.
 */
public class MismatchedIdentityTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    public MismatchedIdentityTypeException(String message) {
        super(message);
    }
}
