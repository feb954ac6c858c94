/*
 * Checked exception that the factory raises when the properties resource is missing or cannot be
 * read, and then catches itself so it can fall back to an empty workflow map.
 */
package com.bridatro.registration.config;

public class RegistrationWorkflowConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	public RegistrationWorkflowConfigException() {
		super();
	}

	public RegistrationWorkflowConfigException(String message) {
		super(message);
	}

	public RegistrationWorkflowConfigException(Throwable cause) {
		super(cause);
	}

	public RegistrationWorkflowConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
