/*
 * Unchecked exception for licence failures, holding a message and optionally a cause.
 */
package com.bridatro.licencing.service;

public class LicenceRuntimeException extends RuntimeException {
  public LicenceRuntimeException(String msg) {
    super(msg);
  }

  public LicenceRuntimeException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
