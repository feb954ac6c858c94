package com.bridatro.regactivation;

/**
 * No identity owns an enabled login with the given username and password.
 */
public class NoSuchIdentityException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSuchIdentityException(String message) {
        super(message);
    }
}
