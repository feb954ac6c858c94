package com.bridatro.authentication.login.callback;

import java.security.Principal;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;

/**
 * EventCallback allows the LoginModule to notify the CallbackHandler
 * of the result of a certain event (mostly authentication and authorization).
 */
public class EventCallback implements Callback {

  /**
   * All fields are fixed at construction and never change afterwards.
   */
  private final Subject subject;

  private final Principal principal;

  private final Map roles;

  private final String type;

  private final boolean success;

  /**
   * Stores references only; the roles map is not copied, so later changes by the caller show
   * through getRoles.
   */
  public EventCallback(Subject subject,
                       Principal p,
                       Map roles,
                       String type,
                       boolean success) {
    this.subject = subject;
    this.principal = p;
    this.roles = roles;
    this.type = type;
    this.success = success;
  }

  /**
   * @return the Subject on which the event occurred.
   */
  public Subject getSubject() {
    return subject;
  }

  /**
   * @return the Principal on which the event occurred. This is
   * null if not applicable.
   */
  public Principal getUserPrincipal() {
    return principal;
  }

  /**
   * @return a map of roles held by the principal. This may
   * not be applicable, in this case return null.
   */
  public Map getRoles() {
    return roles;
  }

  /**
   * @return the type of the event that has occurred.
   */
  public String getType() {
    return type;
  }

  /**
   * @return the success state of the event that has occurred. If
   * this attribute is true, the attempt to perform the action
   * was successful, otherwise not.
   */
  public boolean isAuthenticated() {
    // Returns the success flag for any event type, not only authentication.
    return success;
  }
}
