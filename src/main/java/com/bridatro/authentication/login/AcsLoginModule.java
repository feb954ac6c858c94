package com.bridatro.authentication.login;

import com.bridatro.accesscontrol.jaas.ApplicationContextCallback;
import com.bridatro.acs.api.IdentityService;
import com.bridatro.authentication.acs.ACSAuthenticationController;
import com.bridatro.authentication.acs.AuthenticationMethod;
import com.bridatro.authentication.acs.AuthenticatorConstants;
import com.bridatro.authentication.login.callback.CountryCodeCallback;
import com.bridatro.authentication.login.callback.IPAddressCallback;
import com.bridatro.authentication.login.callback.RefererCallback;
import com.bridatro.authentication.login.callback.SignedLinkCallback;
import com.bridatro.spring.util.SpringHelper;

import java.net.InetAddress;
import java.net.URI;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * Authenticate using the ACS engine.
 * <p>
 * This works by accumulating evidence for each configured option:
 * <ul>
 * <li>authenticateByIP: ip-address of User</li>
 * <li>authenticateByReferer: Referer URL</li>
 * <li>authenticateByName: user-name</li>
 * <li>authenticateByPassword: password</li>
 * <li>authenticateByGuest: check whether guest access is available</li>
 * </ul>
 * <p>
 * Every configured option will require a callback:
 * <ul>
 * <li>authenticateByIP: {@link IPAddressCallback}</li>
 * <li>authenticateByReferer: {@link RefererCallback}</li>
 * <li>authenticateByName: {@link NameCallback}</li>
 * <li>authenticateByPassword: {@link PasswordCallback}</li>
 * <li>authenticateByGuest: no callback required</li>
 * </ul>
 *
 */
public class AcsLoginModule extends AbstractLoginModule
{

   private static final String IDENTITY_SERVICE = "accesscontrol.acs.identityService";

   private static final String IP_OPTION = "authenticateByIP";
   private static final String REFERER_OPTION = "authenticateByReferer";
   private static final String NAME_OPTION = "authenticateByName";
   private static final String PASSWORD_OPTION = "authenticateByPassword";
   private static final String GUEST_OPTION = "authenticateByGuest";
   private static final String SIGNED_LINK_OPTION = "authenticateBySignedLink";

   private static final String DEFAULT_NAME_OPTION = "defaultName";
   private static final String NAME_PROMPT_OPTION = "namePrompt";
   private static final String PASSWORD_PROMPT_OPTION = "passwordPrompt";
   private static final String ECHO_PASSWORD_OPTION = "echoPassword";

   private static final String GUEST_IDENTITY_OPTION = "guestIdentity";
   private static final String LOGIN_CONTEXT_OPTION = "loginContext";

   private static final String FAILED_LOGIN_OPTION = "failedLoginMessage";

   private static final String DEFAULT_NAME_PROMPT = "User Name";
   private static final String DEFAULT_PASSWORD_PROMPT = "Password";
   private static final String DEFAULT_CONTEXT = null;

   private static final String DEFAULT_GUEST_ID = "guest";

   private static final Logger LOG = Logger.getLogger(AcsLoginModule.class);

   // was authentication by these credentials attempted?
   private InetAddress _ipAddress;
   private URI _referrer;

   private PasswordCredential _password;
   private boolean _passwordRequested;
   private boolean _createdPassword; // check whether password challenge used callback

   private SignedLinkCallback _signedLink = null;
   private String _country = null;

   // were the credentials acceptable?
   private boolean authenticated = false;
   /**
    * Starts empty rather than null, so getPrincipals and abort are usable before authenticate
    * runs.
    */
   private Set<Principal> principals = Collections.emptySet();

   private ACSAuthenticationController acs = new ACSAuthenticationController();

   /**
    * Resets the per-attempt inputs and the result. _signedLink, _country and _createdPassword keep
    * their values until the next callback sets them.
    */
   protected void clean()
   {
      _ipAddress = null;
      _referrer = null;

      _password = null;
      _passwordRequested = false;

      authenticated = false;
      principals = Collections.emptySet();
   }

   public boolean login()
      throws LoginException
   {
      LOG.log(Level.DEBUG, "login");

      boolean authenticatedName = false;

      callback();

      authenticated = authenticate();

      // Decided from the controller's authentication methods after authenticate, not from the
      // principals passed in.
      authenticatedName = isPasswordAuthenticated(getPrincipals());

      // In the unspecified-password case a null credential is stored under AUTHENTICATED_PASSWORD,
      // and addCredential ignores null.
      if (authenticatedName || isPasswordUnspecified())
      {
         // remember password used for authentication
         // as callers may wish to know which was provided
         sharedState.put(AUTHENTICATED_PASSWORD, getPasswordCredential());
         addCredential(getPasswordCredential(), 0);
      }

      return authenticated;
   }

   protected boolean isAuthenticated()
   {
      return authenticated;
   }

   protected Set<Principal> getPrincipals()
   {
      // Read-only view: callers cannot change the module's set, but they see it replaced only
      // through later calls.
      return Collections.unmodifiableSet(principals);
   }

   public boolean abort()
      throws LoginException
   {
      LOG.log(Level.DEBUG, "abort");

      // a password was supplied but no principals were obtained
      if (principals.isEmpty() && _password != null)
      {
         String msg = getOption(FAILED_LOGIN_OPTION, null);

         // show the feedback if we have a message
         if (msg != null)
         {
            Callback cb = new TextOutputCallback(TextOutputCallback.ERROR, msg);
            invoke(cb);
         }
      }

      // abstract clean up
      return super.abort();
   }

   void callback()
      throws LoginException
   {
      // callback subject to configuration
      Collection<Callback> callbacks = new ArrayList<Callback>();

      // All callbacks are built even when disabled. Unused ones keep their unset values, so the
      // getters below return nothing from them.
      IPAddressCallback ipCallback = new IPAddressCallback();
      RefererCallback referrerCallback = new RefererCallback();
      SignedLinkCallback signedLinkCallback = new SignedLinkCallback();

      String prompt = getOption(NAME_PROMPT_OPTION, DEFAULT_NAME_PROMPT);

      NameCallback nameCallback = getOption(DEFAULT_NAME_OPTION) != null ? new NameCallback(prompt,
         getOption(DEFAULT_NAME_OPTION)) : new NameCallback(prompt);

      PasswordCallback passwordCallback =
         new PasswordCallback(getOption(PASSWORD_PROMPT_OPTION, DEFAULT_PASSWORD_PROMPT),
            isOptionEnabled(ECHO_PASSWORD_OPTION));

      if (isOptionEnabled(IP_OPTION))
         callbacks.add(ipCallback);

      if (isOptionEnabled(REFERER_OPTION))
         callbacks.add(referrerCallback);

      if (isOptionEnabled(SIGNED_LINK_OPTION))
         callbacks.add(signedLinkCallback);

      if (isOptionEnabled(NAME_OPTION))
         callbacks.add(nameCallback);

      if (isOptionEnabled(PASSWORD_OPTION))
      {
         callbacks.add(passwordCallback);
         // A password counts as requested only when name authentication is enabled as well.
         _passwordRequested = isOptionEnabled(NAME_OPTION);
      }

      // also ask for a country-code
      CountryCodeCallback ccb = new CountryCodeCallback();

      // The country and application-context callbacks are always added, so the list is never empty
      // and a missing callback handler always ends in LoginException.
      callbacks.add(ccb);

      // ask for an application context
      ApplicationContextCallback springcb = new ApplicationContextCallback();
      callbacks.add(springcb);

      // invoke feedback
      invoke(callbacks);

      // Inject spring dependencies
      injectFromApplicationContext(springcb.getApplicationContext());

      _password = createCredential(nameCallback.getName(), passwordCallback.getPassword(), 0);
      // check whether password supplied by callback, in which case do not rely on pooled credential creation in superclass
      _createdPassword = _password != null;
      // Falls back to a credential pooled by an earlier module only when none was supplied here
      // and name authentication is enabled.
      if (!_createdPassword && isOptionEnabled(NAME_OPTION))
      {
         // check if there is a stored password from a previous module
         _password = (PasswordCredential) getPooledCredential(PasswordCredential.class);
      }

      _ipAddress = ipCallback.getInetAddress();
      _referrer = referrerCallback.getReferer();

      // Without a signature no signed link is sent, whatever an earlier login brought.
      _signedLink = null;
      if (signedLinkCallback.getSignature() != null)
      {
         _signedLink = signedLinkCallback;
      }

      _country = ccb.getCountryCode();
   }

   private void injectFromApplicationContext(ApplicationContext ctx)
   {
      SpringHelper h = new SpringHelper(ctx);

      IdentityService isrv = h.getSpringBean(IDENTITY_SERVICE, IdentityService.class);

      acs.setIdentityService(isrv);
   }

   protected final ACSAuthenticationController getAcsAuthenticationController()
   {
      return acs;
   }

   boolean authenticate()
      throws LoginException
   {
      // set up for configured authentication
      String context = getOption(LOGIN_CONTEXT_OPTION, DEFAULT_CONTEXT);

      Map<String, String> values = new HashMap<String, String>();

      if (_password != null)
      {
         values.put(AuthenticatorConstants.USERNAME, _password.getUserName());
         // Both name and password are always present once a credential exists, because
         // createCredential substitutes empty values for missing halves.
         values.put(AuthenticatorConstants.PASSWORD, new String(_password.getPassword()));
      }

      if (_ipAddress != null)
      {
         values.put(AuthenticatorConstants.IPADDRESS, _ipAddress.getHostAddress());
      }

      if (_referrer != null)
      {
         // ensure referrer urls are all lower case
         values.put(AuthenticatorConstants.REFERER_URL, _referrer.toString().toLowerCase());
      }

      if (_signedLink != null)
      {
         values.put("SignedLinkPath", _signedLink.getURI());
         values.put("SignedLinkOriginator", _signedLink.getOriginator());
         values.put("SignedLinkIdentity", _signedLink.getIdentity());
         values.put("SignedLinkTimestamp", _signedLink.getTimestamp());
         values.put("SignedLinkSignature", _signedLink.getSignature());
         values.put("SignedLinkUsername", _signedLink.getUsername());
      }

      if (_country != null)
      {
         values.put(AuthenticatorConstants.COUNTRY_CODE, _country);
      }

      acs.setContext(context);
      acs.setAttributeMap(values);

      // allow unauthenticated guest login if configured
      boolean allowGuest = isOptionEnabled(GUEST_OPTION);
      acs.setGuestAllowed(allowGuest);

      if (allowGuest)
         acs.setGuestIdentityId(getOption(GUEST_IDENTITY_OPTION, DEFAULT_GUEST_ID));

      principals = acs.authenticate(subject, sharedState, false);
      // Set whenever the ACS call returns without throwing, even if it yields no principals.
      authenticated = true;

      // see what we got from the ACS set-up...
      if (LOG.isDebugEnabled())
         LOG.log(Level.DEBUG, MessageFormat.format("principals from ACS: {0}", principals));

      // also remember across all modules, if any
      Set<Principal> allPrincipals = (Set<Principal>) sharedState.get(LoginModuleConstants.SHARED_PRINCIPALS);
      // Accumulates across every module sharing this state. Nothing here ever clears it.
      if (allPrincipals == null)
      {
         allPrincipals = new HashSet<Principal>();
         sharedState.put(LoginModuleConstants.SHARED_PRINCIPALS, allPrincipals);
      }

      allPrincipals.addAll(principals);

      return authenticated;
   }


   /**
    * Returns the credential used for authentication.
    */
   PasswordCredential getPasswordCredential()
   {
      return _password;
   }

   /**
    * Returns the IP address used for authentication.
    */
   InetAddress getIPAddressCredential()
   {
      return _ipAddress;
   }

   /**
    * Returns whether the ACS authentication methods include a password.
    */
   boolean isPasswordAuthenticated(Set principals)
   {
      Set<AuthenticationMethod> auth = acs.getAuthenticationMethods();
      if (LOG.isDebugEnabled())
         LOG.log(Level.DEBUG, MessageFormat.format("authentication methods = {0}", auth));

      return auth.contains(AuthenticationMethod.Password);
   }

   boolean isPasswordUnspecified()
   {
      // True only when both name and password authentication are enabled and neither a supplied
      // nor a pooled credential was found.
      return _passwordRequested && getPasswordCredential() == null;
   }
}
