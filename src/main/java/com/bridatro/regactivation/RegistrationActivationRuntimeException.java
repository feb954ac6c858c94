package com.bridatro.regactivation;

/**
 * Unchecked failure of registration activation: an unreadable configuration, an unreachable
 * activation bean or a remote call that failed.
 */
public class RegistrationActivationRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RegistrationActivationRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public RegistrationActivationRuntimeException(Throwable cause) {
        super(cause);
    }
}
