/*
 * Carries a SignIn and its principal replacements and additions from a callback handler to a login
 * module, which then asks for derived sets. Unchanged principals are the SignIn's principals that
 * are not replacement keys; unregistered ones are Person principals whose isComplete is false.
 * Both sets are built fresh on each call and are empty when no SignIn is set.
 */
package com.bridatro.authentication.login.callback;

import com.bridatro.user.Person;
import com.bridatro.user.SignIn;

import java.security.Principal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.Callback;

/*
 * Callback to manage the sign-in and replacement of multiple principals.
 */
public class SignInCallback implements Callback {
    
  private SignIn signIn = null;

  
  /**
   * These start empty so the getters work before any setter runs, and the setters turn null back
   * into empty collections.
   */
  private Map<Principal, Principal> replace = Collections.emptyMap();
  private Set<Principal> toAdd = Collections.emptySet();

  public SignInCallback() {
  }
  
  public void setSignIn(SignIn si) {
    signIn = si;
  }
  
  public SignIn getSignIn() {
    return signIn;
  }
  
  /**
   * The map is stored by reference, so later changes made by the caller show through the
   * unmodifiable view that getPrincipalReplacements returns.
   */
  public void setReplacements(Map<Principal, Principal> replacements) {
    if (replacements == null) {
      replace = Collections.emptyMap();
    } else {
      replace = replacements;
    }
  }
  
  public void setAdditions(Set<Principal> additions) {
    if (additions == null) {
      toAdd = Collections.emptySet();
    } else {
      toAdd = additions;
    }
  }

  public Set<Principal>getUnchangedPrincipals() {
    Set<Principal> set = new HashSet<Principal>();
    if (signIn != null) {
      for (Principal p : signIn.getPrincipals()) {
        // Membership goes by the principals' equals and hashCode, so any key equal to p marks it
        // replaced, not just the same object.
        if (!replace.containsKey(p)) {
          set.add(p);
        }
      }
    }
    return set;
  }
  
  public Set<Principal> getUnregisteredPrincipals() {
    Set<Principal> set = new HashSet<Principal>();
    if (signIn != null) {
      for (Principal p : signIn.getPrincipals()) {
        if (p instanceof Person) {
          Person person = (Person) p;
          if (!person.isComplete()) {
            set.add(p);
          }
        }
      }
    }
    return set;
  }

  public Map<Principal, Principal> getPrincipalReplacements() {
    return Collections.unmodifiableMap(replace);
  }
  
  public Set<Principal> getAdditions() {
    return Collections.unmodifiableSet(toAdd);
  }
}
