/*
 * Answers only SignInCallback, copying the SignIn, replacement map and addition set given at
 * construction into each one; any other callback type makes handle throw
 * UnsupportedCallbackException.
 */
package com.bridatro.authentication.login.callback;

import com.bridatro.user.SignIn;

import java.io.IOException;
import java.security.Principal;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public class SignInCallbackHandler implements CallbackHandler {

  private SignIn signIn = null;
  private Map<Principal, Principal> replace = null;
  private Set<Principal> toAdd = null;

  public SignInCallbackHandler(SignIn signIn, Map<Principal, Principal> replacements, Set<Principal> additions) {
    this.signIn = signIn;
    replace = replacements;
    toAdd = additions;
  }

  public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
    // Callbacks before an unsupported one have already been filled when the exception is thrown; a
    // null map or set becomes an empty collection inside the callback.
    for (Callback cb : callbacks) {
      if (cb instanceof SignInCallback) {
        SignInCallback scb = (SignInCallback) cb;
        scb.setSignIn(signIn);
        scb.setReplacements(replace);
        scb.setAdditions(toAdd);
      } else {
        throw new UnsupportedCallbackException(cb);
      }
    }
  }
}
