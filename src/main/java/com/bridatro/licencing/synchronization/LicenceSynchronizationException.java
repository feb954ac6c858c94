package com.bridatro.licencing.synchronization;

/**
 * Exception indicating a failure during licence synchronization.
 */
public class LicenceSynchronizationException extends Exception {

	/**
	 * Keeps the underlying cause, such as an SQLException.
	 */
	public LicenceSynchronizationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
