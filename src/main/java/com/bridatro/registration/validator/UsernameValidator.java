/*
 * Decides whether a username is free in a context by asking the ACS service for logins with that
 * context and username. A taken name is still accepted when one of its logins belongs to
 * identityId, so an identity can keep its own username on update. setServiceLocator must be called
 * before isValid.
 */
package com.bridatro.registration.validator;

import com.ingenta.acs.core.interfaces.Acs;
import com.ingenta.acs.core.interfaces.AcsHome;
import com.ingenta.acs.core.values.ACSLogin;
import com.ingenta.acs.core.values.ACSLoginMatcher;
import com.ingenta.acs.core.values.ACSLoginValue;
import com.ingenta.acs.core.values.DefaultACSLoginMatcher;
import com.ingenta.util.ServiceLocator;
import com.bridatro.user.IdentityType;

import java.rmi.RemoteException;
import java.text.MessageFormat;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class UsernameValidator implements Validator
{
  private static final Logger LOG = Logger.getLogger(UsernameValidator.class);

  private static final String COMP_ENV = "java:comp/env/";
  private static final String ACS_HOME =
      stripCompEnv("java:comp/env/ejb/Acs");

  private static String stripCompEnv(String ref)
  {
    if (ref.startsWith(COMP_ENV))
    {
      ref = ref.substring(COMP_ENV.length());
    }
    return ref;
  }

  private ServiceLocator srv = null;

  public void setServiceLocator(ServiceLocator srv)
  {
    this.srv = srv;
  }

  public boolean isValid(String identityId, IdentityType identityType,
      String userContext, String propertyName, String username)
  {
    LOG.log(Level.INFO,
      MessageFormat.format(
          "isValid({0},{1},{2},{3})",
          identityType, userContext, propertyName, username));

    // Nothing is cached: each call creates a new remote object, and a null srv throws
    // NullPointerException.
    Acs acs = (Acs) srv.createRemoteObject(ACS_HOME, AcsHome.class);

    ACSLogin template = new ACSLoginValue();
    template.setContext(userContext);
    template.setUsername(username);

    ACSLoginMatcher m = new DefaultACSLoginMatcher(template);

    ACSLogin[] logins = null;
    try
    {
      logins = acs.getLogins(m);
    }
    catch (RemoteException e)
    {
      LOG.log(Level.ERROR, "remote exception in call to ACS", e);
      // An unreachable service counts as a rejection.
      return false;
    }
    // a username already taken is only accepted for its own identity
    if (logins.length > 0 && identityId != null)
    {
      for (ACSLogin login : logins)
      {
        if (identityId.equals(login.getACSIdentity())) return true;
      }
    }
    // Reached with matches only when identityId is null or owns none of them, so the result is
    // true only for a free username.
    return logins.length == 0;
  }
}
