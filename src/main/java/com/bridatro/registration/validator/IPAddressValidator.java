/*
 * Rejects IP ranges that the ACS service already holds as logins in the given context. isValid
 * splits the value on ';' and parses each part into low and high octet bounds. It copies these
 * onto one reused login template and queries getLogins through a matcher built from it. The first
 * non-empty result stops the loop with false, and a RemoteException also gives false, so only
 * ranges confirmed free pass. The Acs handle is injected with setAcs or created lazily through the
 * service locator.
 */
package com.bridatro.registration.validator;

import com.ingenta.acs.core.interfaces.Acs;
import com.ingenta.acs.core.interfaces.AcsHome;
import com.ingenta.acs.core.values.ACSLogin;
import com.ingenta.acs.core.values.ACSLoginMatcher;
import com.ingenta.acs.core.values.ACSLoginValue;
import com.ingenta.acs.core.values.DefaultACSLoginMatcher;
import com.ingenta.acs.util.IPUtils;
import com.ingenta.util.ServiceLocator;
import com.bridatro.user.IdentityType;

import java.rmi.RemoteException;
import java.text.MessageFormat;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class IPAddressValidator implements Validator
{
  private static final Logger LOG = Logger.getLogger(IPAddressValidator.class);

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
  private Acs acs = null;

  public void setServiceLocator(ServiceLocator srv)
  {
    this.srv = srv;
  }

  public boolean isValid(
      String userId, IdentityType type, String ctx, String propertyName, String value)
  {
    LOG.log(Level.INFO,
      MessageFormat.format(
        "isValid({0},{1},{2},{3}, {4})", userId, type, ctx, propertyName, value));

    ACSLogin template = new ACSLoginValue();
    template.setContext(ctx);

    ACSLoginMatcher m;
    ACSLogin[] logins = null;
    // value holds one or more IP ranges separated by ';'
    String[] ipAddresses = value.split(";");
    // Stays true only if every range finds no login and no remote call fails.
    boolean returnValue = true;
    try
    {
      for (String ip : ipAddresses)
      {
        // [0] holds the low bound of each octet, [1] the high bound
        int[][] ipAddress = IPUtils.parseIPRange(ip);
        // All eight bounds are overwritten on each pass, so the reused template carries nothing
        // over from the previous range.
        template.setIPPart1Lo(ipAddress[0][0]);
        template.setIPPart1Hi(ipAddress[1][0]);
        template.setIPPart2Lo(ipAddress[0][1]);
        template.setIPPart2Hi(ipAddress[1][1]);
        template.setIPPart3Lo(ipAddress[0][2]);
        template.setIPPart3Hi(ipAddress[1][2]);
        template.setIPPart4Lo(ipAddress[0][3]);
        template.setIPPart4Hi(ipAddress[1][3]);

        m = new DefaultACSLoginMatcher(template);
        logins = getAcs().getLogins(m);
        if (logins.length != 0)
        {
          returnValue = false;
          break;
        }
      }
    }
    catch (RemoteException e)
    {
      LOG.log(Level.ERROR, "remote exception in call to ACS", e);
      returnValue = false;
    }

    return returnValue;
  }

  public void setAcs(Acs acs)
  {
    this.acs = acs;
  }

  public Acs getAcs()
  {
    // Created once on first use and cached; setServiceLocator must have been called unless setAcs
    // supplied a handle.
    if (acs == null)
    {
      acs = (Acs) srv.createRemoteObject(ACS_HOME, AcsHome.class);
    }
    return acs;
  }
}
