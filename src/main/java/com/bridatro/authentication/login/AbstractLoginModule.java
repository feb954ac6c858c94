package com.bridatro.authentication.login;

import com.bridatro.user.SignIn;

import java.security.Principal;
import com.bridatro.authentication.login.user.Group;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Helper class for JAAS {@link LoginModule}s.
 * <p>
 * Instances should be uninitialised and in no particular
 * state when the constructor is called.
 *
 */
public abstract class AbstractLoginModule
   implements LoginModule
{

   private static final String NO_NAME = "";
   private static final char[] NO_PASSWORD = new char[0];

   /**
    * Uses the runtime class, so each subclass logs under its own name.
    */
   private final Logger LOG = Logger.getLogger(getClass());

   // use the shared state to avoid conflicts when
   // multiple LoginModules use the same class or get their
   // class hierarchies mixed up
   protected static final String CREDENTIAL_POOL = "AbstractLoginModule.credentials";
   protected static final String AUTHENTICATED_PASSWORD =
      "AbstractLoginModule.password";

   /** The JAAS subject that this instance is initialised for. */
   protected Subject subject;

   /** Callback handler for providing authentication challenges. */
   protected CallbackHandler callbackHandler;

   /** Instance state that is shared between modules. */
   protected Map sharedState;

   /** Static configuration. */
   protected Map options;

   /** Pointer to CLM SignIn instance. */
   protected MutableSignInImpl signIn = null;

   /** Utility for managing principal usage. */
   private PrincipalHelper principalUsage = null;

   /** Defined by {@link LoginModule#initialize(Subject,CallbackHandler,Map,Map)}. */
   public void initialize(Subject subject, CallbackHandler callback, Map<String, ?> sharedState, Map<String, ?> options)
   {
      LOG.log(Level.DEBUG, "initialize");

      this.subject = subject;
      this.callbackHandler = callback;
      this.sharedState = sharedState;
      this.options = options;

      // instantiate a helper for managing principal usage in the subject
      principalUsage = new PrincipalHelper(this, subject);

      // pick up any MutableSignIn from a previous module
      signIn = (MutableSignInImpl) sharedState.get(LoginModuleConstants.SHARED_SIGN_IN);
      // The first module to run creates the sign-in. Later modules sharing the same sharedState
      // reuse it, so their principals accumulate in one object.
      if (signIn == null)
      {
         signIn = new MutableSignInImpl();

         this.sharedState.put(LoginModuleConstants.SHARED_SIGN_IN, signIn);
      }
   }

   /** Defined by {@link LoginModule#abort()}. */
   public boolean abort()
      throws LoginException
   {
      LOG.log(Level.DEBUG, "abort");

      // Logs out only if this module authenticated. The result is still reported to the caller.
      boolean auth = isAuthenticated();
      if (auth)
      {
         logout();
      }

      return auth;
   }

   /** Defined by {@link LoginModule#commit()}. */
   public boolean commit()
      throws LoginException
   {
      LOG.log(Level.DEBUG, "commit");

      // Does nothing and returns false when this module did not authenticate.
      boolean auth = isAuthenticated();
      if (auth)
      {
         // handle the same user signing in twice
         checkUserPrincipal();

         // add these principals to the subject
         Set<Principal> principals = getPrincipals();

         // account for new usage of these principals within subject
         principalUsage.addPrincipalUsage(principals);

         subject.getPrincipals().addAll(principals);
         // and to the mutable sign-in object
         signIn.addAllPrincipals(principals);
         // add the updated sign-in to the subject
         subject.getPublicCredentials().add(signIn);
      }

      return auth;
   }

   private void checkUserPrincipal()
   {
      Principal user = getUserPrincipal();

      for (Group g : subject.getPrincipals(Group.class))
      {
         if (LoginModuleConstants.GRP_ALL_CALLER_PRINCIPALS.equals(g.getName()) && g.isMember(user))
         {
            LOG.log(Level.DEBUG, "duplicate UserPrincipal detected - must sign out of previous sign-in");
            // the user being signed in is ALREADY a member of this group
            SignIn prevSignIn = principalUsage.getPreviousSignIn(this, user);
            if (prevSignIn != null)
            {
               // sign out of the old sign-in context
               try
               {
                  LOG.log(Level.DEBUG, "logging out of previous context");
                  // If this logout throws, the previous sign-in stays among the public credentials
                  // because the removal below is skipped.
                  prevSignIn.getLoginContext().logout();

                  // and also remove it from the subject
                  subject.getPublicCredentials().remove(prevSignIn);
               }
               catch (LoginException e)
               {
                  // log as a warning since we can probably go through with the sign-in
                  LOG.log(Level.WARN, "failed to log out of previous context", e);
               }
            }
         }
      }
   }

   /** Defined by {@link LoginModule#logout()}. */
   public boolean logout()
      throws LoginException
   {
      LOG.log(Level.DEBUG, "logout");

      boolean auth = isAuthenticated();
      // The finally block always removes the sign-in and calls clean(), even if principal removal
      // throws.
      try
      {
         if (auth)
         {
            // remove these principals from the subject
            // only if not used in other sign-ins
            Set<Principal> toRemove = principalUsage.removePrincipalUsage(getPrincipals());
            if (LOG.isDebugEnabled())
               LOG.log(Level.DEBUG, MessageFormat.format("Logging out principal(s) {0}", toRemove));
            subject.getPrincipals().removeAll(toRemove);
            // remove orphaned groups
            principalUsage.cleanGroups(sharedState, toRemove);
         }
      }
      finally
      {
         // remove our sign-in from the subject
         subject.getPublicCredentials().remove(signIn);

         // clean internal state
         clean();
      }

      return auth;
   }

   /** Calls the configured callback handler. */
   protected void invoke(Collection<? extends Callback> callbacks)
      throws LoginException
   {
      // An empty collection needs no handler and returns quietly. A non-empty one with no handler
      // throws LoginException.
      if (!callbacks.isEmpty())
      {
         // per specification
         if (callbackHandler == null)
            throw new LoginException("missing callback handler for " + getClass().getName());

         try
         {
            callbackHandler.handle(callbacks.toArray(new Callback[callbacks.size()]));
         }
         catch (UnsupportedCallbackException e)
         {
            LOG.log(Level.WARN, MessageFormat.format("failed to invoke login callback: {0}", e.getCallback()), e);
            // Only the message is carried over; the UnsupportedCallbackException is not attached
            // as the cause.
            throw new LoginException(e.getMessage());
         }
         catch (Exception e)
         {
            LOG.log(Level.WARN, "callback failed with exception", e);
            throw (LoginException) new LoginException("callback failed with exception").initCause(e);
         }
      }
   }

   // try to be a bit more forgiving with exceptions - maybe the callback will handle it!
   protected boolean invoke(Callback callback)
   {
      // Never throws. Returns false when there is no handler or the handler fails, and true only
      // after a successful call.
      if (callbackHandler != null)
      {
         try
         {
            callbackHandler.handle(new Callback[] { callback });
            return true;
         }
         catch (UnsupportedCallbackException e)
         {
            // fall through
            LOG.log(Level.WARN, MessageFormat.format("failed to invoke login callback: {0}", callback), e);
         }
         catch (Exception e)
         {
            // fall through
            LOG.log(Level.WARN, MessageFormat.format("callback failed with exception: {0}", callback), e);
         }
      }
      else
      {
         LOG.log(Level.DEBUG, MessageFormat.format("no callback handler to process: {0}", callback));
      }

      return false;
   }

   /**
    * Returns the Set that is the named pool.
    */
   protected final Set getPool(String poolName)
   {
      // Creates the pool lazily in the shared state so every module sees the same set. A non-Set
      // value under the name fails the cast.
      Set pool = (Set) sharedState.get(poolName);
      if (pool == null)
      {
         pool = new HashSet();
         sharedState.put(poolName, pool);
         if (LOG.isDebugEnabled())
            LOG.log(Level.DEBUG, MessageFormat.format("Created {0} pool", poolName));
      }

      return pool;
   }

   /**
    * Returns the "user principal", if any.
    */
   protected final Principal getUserPrincipal()
   {
      // The user principal is kept in the shared state so all modules in the login see the same
      // one.
      return (Principal) sharedState.get(LoginModuleConstants.SHARED_USER_PRINCIPAL);
   }

   /**
    * Sets the "user principal", if any.
    */
   protected final void setUserPrincipal(Principal principal)
   {
      sharedState.put(LoginModuleConstants.SHARED_USER_PRINCIPAL, principal);
   }

   /**
    * Adds the given credential to its respective pool.
    */
   protected final void addCredential(Object credential, int type)
   {
      // The type argument is ignored, and null credentials are skipped.
      if (credential != null)
         getPool(CREDENTIAL_POOL).add(credential);
   }

   /**
    * Adds a password credential to the credential pool.
    */
   protected final PasswordCredential createCredential(String userName, char[] password, int loginMethod)
   {
      PasswordCredential credential = null;

      // Returns null only when both name and password are null. A missing half becomes an empty
      // name or an empty char array.
      if (userName != null || password != null)
      {
         credential = new PasswordCredential(userName == null ? NO_NAME : userName,
            password == null ? NO_PASSWORD : password);

         if (LOG.isDebugEnabled())
            LOG.log(Level.DEBUG, MessageFormat.format("Added credential to pool: {0}", credential));

         // only keep the latest credentials per type
         Set pool = getPool(CREDENTIAL_POOL);
         // Because the earlier PasswordCredential is dropped before adding, credentials created
         // here leave at most one in the pool.
         pool.remove(getPooledCredential(PasswordCredential.class));
         pool.add(credential);
      }

      return credential;
   }

   /**
    * Searches all credential pools for the credential of given type.
    */
   protected final Object getPooledCredential(Class type)
   {
      // Searches only the credential pool and returns the first match in the set's iteration
      // order, or null if there is none.
      Iterator i = getPool(CREDENTIAL_POOL).iterator();
      while (i.hasNext())
      {
         Object credential = i.next();
         if (type.isInstance(credential))
         {
            if (LOG.isDebugEnabled())
               LOG.log(Level.DEBUG, MessageFormat.format("Found pooled credential {0}", credential));

            return credential;
         }
      }

      return null;
   }

   protected String getOption(String optionName)
   {
      return getOption(optionName, null);
   }

   protected String getOption(String optionName, String defaultValue)
   {
      // A non-String option value fails the cast. A missing one yields the default.
      String value = (String) options.get(optionName);

      return (value != null) ? value : defaultValue;
   }

   protected boolean isOptionEnabled(String optionName)
   {
      String value = (String) options.get(optionName);

      // Case-insensitive. Any other value, including a missing option, counts as disabled.
      return ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value));
   }

   /** Defined by {@link LoginModule#login()}. */
   public abstract boolean login()
      throws LoginException;

   /** Claims {@link #login()} completed okay. */
   protected abstract boolean isAuthenticated();

   /** Returns the principals from {@link #login()}. */
   protected abstract Set<Principal> getPrincipals();

   /** Cleans up internal authentication data, once. */
   protected abstract void clean();
}
