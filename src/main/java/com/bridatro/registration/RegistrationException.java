package com.bridatro.registration;

/**
 * Raised when a registration, update, login deletion, password reminder or user administration
 * request cannot be carried out.
 */
public class RegistrationException extends Exception {

    private static final long serialVersionUID = 1L;

    public RegistrationException(String message) {
        super(message);
    }

    public RegistrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
