/*
 * Checked exception thrown by licence update operations, holding a message and optional cause.
 */
package com.bridatro.licencing.service;

public class LicenceUpdateException extends Exception {
  public LicenceUpdateException(String msg) {
    super(msg);
  }

  public LicenceUpdateException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
