/*
 * Holds a signed link's path plus its originator, identity, timestamp, signature and user name
 * strings, each null until set; LoginCallbackHandler fills them from the request URI and request
 * parameters.
 */
package com.bridatro.authentication.login.callback;

import javax.security.auth.callback.Callback;

/**
 * Callback to allow a CallbackHandler to provide information needed to send or verify signed links.
 */
public class SignedLinkCallback implements Callback {

  private String path = null;
  private String orig = null;
  private String id = null;
  private String tstamp = null;
  private String sig = null;
  private String usr = null;

  /**
   * Sole constructor for SignedLinkCallback.
   */
  public SignedLinkCallback() {
  }

  /**
   * LoginCallbackHandler passes the request URI with the context path removed, not servlet path
   * info.
   */
  public void setURI(String pathInfo) {
    path = pathInfo;
  }

  public String getURI() {
    return path;
  }

  public void setOriginator(String originator) {
    orig = originator;
  }

  public String getOriginator() {
    return orig;
  }

  public void setIdentity(String identityId) {
    id = identityId;
  }

  public String getIdentity() {
    return id;
  }

  /**
   * The timestamp is kept as the raw parameter string; nothing here parses or checks it.
   */
  public void setTimestamp(String timestamp) {
    tstamp = timestamp;
  }

  public String getTimestamp() {
    return tstamp;
  }

  public void setSignature(String signature) {
    sig = signature;
  }

  public String getSignature() {
    return sig;
  }

  public void setUsername(String username) {
    usr = username;
  }

  public String getUsername() {
    return usr;
  }
}
