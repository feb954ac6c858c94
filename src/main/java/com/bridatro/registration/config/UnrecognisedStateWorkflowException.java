/*
 * Unchecked exception for a state workflow that is not recognised, so methods that throw it need
 * not declare it; it offers the usual message and cause constructors.
 */
package com.bridatro.registration.config;

public class UnrecognisedStateWorkflowException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnrecognisedStateWorkflowException() {
		super();
	}

	public UnrecognisedStateWorkflowException(String message) {
		super(message);
	}

	public UnrecognisedStateWorkflowException(Throwable cause) {
		super(cause);
	}

	public UnrecognisedStateWorkflowException(String message, Throwable cause) {
		super(message, cause);
	}
}
