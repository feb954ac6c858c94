/*
 * Handles a request to change the password of an ACS login. It reads the name and the old and new
 * passwords from the request, and takes the first ACS login id of the session's sign-in with that
 * name. It calls the remote Acs service, then forwards to the "view" target on success or to
 * "error" on failure, with the failure message stored in a request attribute. The servlet context
 * saved by init is used for the service lookup and the target choice, so init must run before
 * handle.
 */
package com.bridatro.authentication.handler.acs;

import com.ingenta.acs.core.interfaces.Acs;
import com.ingenta.acs.core.interfaces.AcsHome;
import com.ingenta.acs.exception.AcsException;
import com.ingenta.servlet.ApplicationConfig;
import com.ingenta.servlet.Handler;
import com.ingenta.servlet.HandlerException;
import com.ingenta.servlet.HandlerRequest;
import com.ingenta.servlet.HandlerResponse;
import com.ingenta.servlet.HandlerRuntimeException;
import com.ingenta.servlet.HandlerUtils;
import com.ingenta.servlet.Target;
import com.ingenta.servlet.TargetFactory;
import com.ingenta.util.ServiceLocator;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.SignIn;

import java.rmi.RemoteException;

import javax.servlet.ServletContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Handler that change's an ACS authenticaion entity's login password
 *
 */
public class ChangeACSPasswordHandler implements Handler
{
   private static final Logger LOG = Logger.getLogger(ChangeACSPasswordHandler.class);

   /**
    * Request attribute under which the failure message is passed to the error target.
    */
   private static final String ERR = "passwordChange.error";

   private ServletContext _context = null;

   /* (non-Javadoc)
    * @see com.ingenta.servlet.Handler#init(com.ingenta.servlet.ApplicationConfig)
    */
   @Override
   public void init(ApplicationConfig config)
   {
      _context = config.getServletContext();
   }

   /* (non-Javadoc)
    * @see com.ingenta.servlet.Handler#dispose()
    */
   @Override
   public void dispose()
   {
   }

   /* (non-Javadoc)
    * @see com.ingenta.servlet.Handler#getInstance()
    */
   @Override
   public Handler getInstance()
   {
      // Returns this same instance for every caller, so the context saved by init is shared across
      // all calls.
      return this;
   }

   /* (non-Javadoc)
    * @see com.ingenta.servlet.Handler#handle(com.ingenta.servlet.HandlerRequest, com.ingenta.servlet.HandlerResponse)
    */
   @Override
   public Target handle(HandlerRequest request, HandlerResponse response)
      throws HandlerException, HandlerRuntimeException
   {
      LOG.log(Level.INFO, "handle");

      // Get the request parameters
      String name = request.getParameter("name");
      String oldPassword = request.getParameter("oldPassword");
      String newPassword = request.getParameter("newPassword");

      // get the session user
      AuthenticatedSubject subject = AuthenticatedSubject.getAuthenticatedSubject(request.getSession());
      ServiceLocator loc = HandlerUtils.getServiceLocator(_context);
      // Dropping the first 14 characters, "java:comp/env/", leaves the name "ejb/Acs".
      String jndiName = "java:comp/env/ejb/Acs".substring(14);

      SignIn signIn = subject.getSignIn(name);

      // Only the first login id is used; an empty id set makes next() throw.
      String id = signIn.getAcsLoginIds().iterator().next();

      Acs acs = (Acs)loc.createRemoteObject(jndiName, AcsHome.class);

      // Stays "error" unless the change call returns normally.
      String target = "error";

      try
      {
         acs.changeLoginPassword(id, oldPassword, newPassword);

         target = "view";
      }
      catch (AcsException ae)
      {
         LOG.log(Level.INFO, "exception while changing password", ae);

         request.setAttribute(ERR, ae.getMessage());
      }
      catch (RemoteException re)
      {
         LOG.log(Level.ERROR, "exception while changing password", re);

         request.setAttribute(ERR, re.getMessage());
      }
      finally
      {
         // Releases the remote object whether the change succeeded or threw.
         HandlerUtils.remove(acs);
      }

      return TargetFactory.getInstance(_context).getTarget(request, null, target);
   }
}
