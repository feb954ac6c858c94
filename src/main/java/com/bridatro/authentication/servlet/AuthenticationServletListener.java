/*
 * Hooks into servlet context and session lifecycles. At startup it initialises
 * AuthenticatedSubject with the context and its ServiceLocator, and each new session gets an empty
 * DefaultAuthenticatedSubject under AuthenticatedSubject.SESSION_ATTRIBUTE. Destroy events are
 * only logged.
 */
package com.bridatro.authentication.servlet;

import com.ingenta.servlet.HandlerUtils;
import com.ingenta.util.ServiceLocator;
import com.bridatro.authentication.login.user.DefaultAuthenticatedSubject;
import com.bridatro.user.AuthenticatedSubject;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AuthenticationServletListener implements HttpSessionListener, ServletContextListener
{
  private static final Logger LOG = Logger.getLogger(AuthenticationServletListener.class);


  @Override
  public void contextInitialized(ServletContextEvent e)
  {
    LOG.log(Level.DEBUG,"contextInitialized");

    ServletContext ctx = e.getServletContext();
    ServiceLocator loc = HandlerUtils.getServiceLocator(ctx);
    AuthenticatedSubject.init(ctx,loc);
  }



  @Override
  public void contextDestroyed(ServletContextEvent e)
  {
    LOG.log(Level.DEBUG,"contextDestroyed");
  }



  @Override
  public void sessionCreated(HttpSessionEvent e)
  {
    LOG.log(Level.DEBUG,"sessionCreated");

    AuthenticatedSubject auth = new DefaultAuthenticatedSubject();
    // Storing it at creation lets later code read a subject from the session from the first
    // request on; ImplicitAuthenticationFilter still adds one if the attribute is missing.
    e.getSession().setAttribute(AuthenticatedSubject.SESSION_ATTRIBUTE,auth);
  }



  @Override
  public void sessionDestroyed(HttpSessionEvent e)
  {
    LOG.log(Level.DEBUG,"sessionDestroyed");
  }
}
