/*
 * Checks whether an email address may be registered by asking the ACS service for identities of
 * the same kind that already hold the lowercased address. isValid accepts the address when nothing
 * matches, or when a match belongs to the caller's acsId, which allowUpdate checks. The Acs handle
 * is either injected with setAcs or created lazily from the service locator, so one of the two
 * setters must run before isValid.
 */
package com.bridatro.registration.validator;

import com.ingenta.acs.core.interfaces.Acs;
import com.ingenta.acs.core.interfaces.AcsHome;
import com.ingenta.acs.core.values.ACSIdentity;
import com.ingenta.acs.core.values.ACSIdentityMatcher;
import com.ingenta.acs.core.values.ACSIdentityValue;
import com.ingenta.acs.core.values.DefaultACSIdentityMatcher;
import com.ingenta.util.ServiceLocator;
import com.bridatro.user.IdentityType;

import java.rmi.RemoteException;
import java.text.MessageFormat;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class EmailAddressValidator implements Validator
{
  private static final Logger LOG =
      Logger.getLogger(EmailAddressValidator.class);

  private static final String COMP_ENV = "java:comp/env/";
  /**
   * Resolves to "ejb/Acs", because stripCompEnv drops the leading "java:comp/env/" prefix.
   */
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
  private Acs acs = null;

  public void setServiceLocator(ServiceLocator srv)
  {
    this.srv = srv;
  }

  public void setAcs(Acs acs)
  {
    this.acs = acs;
  }

  public Acs getAcs()
  {
    if (acs == null)
    {
      acs = (Acs) srv.createRemoteObject(ACS_HOME, AcsHome.class);
    }
    return acs;
  }

  public boolean isValid(String acsId, IdentityType identityType,
      String userContext, String propertyName, String emailAddress)
  {
    LOG.log(Level.INFO,
        MessageFormat.format(
            "isValid({0},{1},{2},{3})",
            identityType, userContext, propertyName, emailAddress));

    boolean valid = false;
    if (emailAddress != null)
    {
      emailAddress = emailAddress.toLowerCase();
    }
    // Institutions are looked up as GROUP identities and every other type as PERSON; a null
    // identityType throws NullPointerException here.
    String type = identityType.equals(IdentityType.INSTITUTION)
        ? "GROUP" : "PERSON";

    ACSIdentity template = new ACSIdentityValue();
    template.setType(type);
    template.addProperty("email", emailAddress);

    ACSIdentityMatcher m = new DefaultACSIdentityMatcher(template);

    ACSIdentity[] ids = null;
    try
    {
      ids = getAcs().getIdentities(m);
      // an address already in use is only accepted for the identity that owns it
      valid = ids.length == 0
          || (acsId != null && allowUpdate(acsId, ids));
    }
    catch (RemoteException e)
    {
      LOG.log(Level.ERROR, "remote exception in call to ACS", e);
    }
    // After a RemoteException valid is still false, so an unreachable service rejects the address.
    return valid;
  }

  /**
   * Returns true at the first matched identity whose id equals acsId; an empty array gives false.
   */
  private boolean allowUpdate(String acsId, ACSIdentity[] acsIdentities)
  {
    boolean valid = false;
    for (ACSIdentity identity : acsIdentities) {
      if (acsId.equals(identity.getId())) {
        valid = true;
        break;
      }
    }
    return valid;
  }
}
