/*
 * Carries a client InetAddress from a callback handler to a login module: the handler sets it and
 * the module reads it, and it stays null until set.
 */
package com.bridatro.authentication.login.callback;

import java.net.InetAddress;

import javax.security.auth.callback.Callback;

public class IPAddressCallback implements Callback {

  private InetAddress inet = null;

  public IPAddressCallback() {
  }

  /*
   * Set the InetAddress.
   */
  public void setInetAddress(InetAddress ipAddress) {
    inet = ipAddress;
  }

  /*
   * Get the InetAddress.
   */
  public InetAddress getInetAddress() {
    return inet;
  }

  public String toString() {
    return super.toString() + ": " + String.valueOf(inet);
  }
}
