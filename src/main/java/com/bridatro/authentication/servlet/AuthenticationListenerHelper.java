/*
 * Sends login, logout and identities-changed notifications to AuthenticationListener objects
 * configured through two servlet context init parameters. The constructor reads both
 * comma-separated lists once. Attribute names are stored and looked up in the context on every
 * getListeners call, while class names are instantiated immediately and the instances kept. Each
 * fire method collects the current listeners, builds one AuthenticationEvent of its type and
 * passes that event to each listener in turn.
 */
package com.bridatro.authentication.servlet;

import com.bridatro.authentication.event.AuthenticationEvent;
import com.bridatro.authentication.event.AuthenticationListener;
import com.bridatro.user.AuthenticatedSubject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AuthenticationListenerHelper
{
  /** List of servlet context attributes containing AuthenticationListener objects */
  public static final String PARAM_ATTR_LISTENER_LIST = "com.bridatro.authentication.AuthenticationListenerContextAttributes";
  
  /** List of class names of objects implementing the AuthenticationListener interface to be instantiated */
  public static final String PARAM_CLASS_LISTENER_LIST = "com.bridatro.authentication.AuthenticationListenerClasses";

  private static final Logger LOG = Logger.getLogger(AuthenticationListenerHelper.class);

  /**
   * Context whose attributes are looked up on each getListeners call, so a listener stored there
   * after construction is still found.
   */
  private ServletContext sctx = null;
  /**
   * Holds attribute names, not listeners; an attribute that is absent or is not an
   * AuthenticationListener is skipped when looked up.
   */
  private List<String> listenerAttrs = new ArrayList<String>();
  /**
   * Instances created once in the constructor and shared by every later event.
   */
  private List<AuthenticationListener> listenerObjects = new ArrayList<AuthenticationListener>();


  public AuthenticationListenerHelper(ServletContext context)
  {
    sctx = context;

    // get list of servlet context attributes which contain listeners
    String listeners = sctx.getInitParameter(PARAM_ATTR_LISTENER_LIST);

    LOG.log(Level.DEBUG, MessageFormat.format("Listener attribute names list: {0}",listeners));

    if (listeners != null)
    {
      // Entries are kept exactly as split, so "a, b" yields "a" and " b", with the leading space.
      String[] attrs = listeners.split(",");

      for (String s : attrs)
      {
        listenerAttrs.add(s);
      }
    }


    // get list of class names of listeners 
    listeners = sctx.getInitParameter(PARAM_CLASS_LISTENER_LIST);

    LOG.log(Level.DEBUG, MessageFormat.format("Listener class list: {0}",listeners));

    if (listeners != null)
    {
      String[] classes = listeners.split(",");
      for (String cl : classes)
      {
        // instantiate each class and add to the listeners list
        try
        {
          // Needs a public no-argument constructor; a missing class, a failing constructor or a
          // type that is not a listener throws, and the catch below handles it.
          listenerObjects.add((AuthenticationListener)Class.forName(cl).newInstance());
        }
        catch (Exception e)
        {
          // A failed entry is only logged and skipped, so the remaining classes are still loaded
          // and the constructor does not throw for it.
          LOG.log(Level.ERROR, MessageFormat.format("unable to instantiate listener {0}",cl), e);
        }
      }
    }
  }

  
  
  /**
   * Retrieves a list of instantiated listener objects.  This list includes both objects registered by
   * attribute name or instantiated using a specified class name.
   */
  public List<AuthenticationListener> getListeners()
  {
    // A fresh list on each call, so callers cannot change the stored fields through it;
    // context-attribute listeners come first, then the class-instantiated ones.
    List<AuthenticationListener> lsnrs = new ArrayList<AuthenticationListener>();

    for (String attrName : listenerAttrs)
    {
      Object obj = sctx.getAttribute(attrName);

      // instanceof is false for null, which also covers names that are not currently set as
      // attributes.
      if (obj instanceof AuthenticationListener)
      {
        lsnrs.add((AuthenticationListener)obj);
      }
    }

    lsnrs.addAll(listenerObjects);

    return lsnrs;
  }



  public void fireLoggedIn(HttpServletRequest request, AuthenticatedSubject subject)
  {
    List<AuthenticationListener> lsnrs = getListeners();

    if (lsnrs.isEmpty())
    {
      // Skips building an event when no listener would receive it.
      return;
    }

    AuthenticationEvent event = new AuthenticationEvent(request, AuthenticationEvent.EventType.LoginEvent, subject);

    for (AuthenticationListener listener : lsnrs)
    {
      // Catching per listener stops one failing listener from blocking delivery to the rest or
      // from throwing into the caller.
      try
      {
        listener.loggedIn(event);
      }
      catch (Exception ex)
      {
        LOG.log(Level.WARN,
                MessageFormat.format("Listener {0} raised exception",listener),
                ex);
      }
    }
  }



  public void fireLoggedOut(HttpServletRequest request, AuthenticatedSubject subject)
  {
    List<AuthenticationListener> lsnrs = getListeners();

    if (lsnrs.isEmpty())
    {
      return;
    }

    AuthenticationEvent event = new AuthenticationEvent(request, AuthenticationEvent.EventType.LogoutEvent, subject);

    for (AuthenticationListener listener : lsnrs)
    {
      // Same per-listener isolation as in fireLoggedIn.
      try
      {
        listener.loggedOut(event);
      }
      catch (Exception ex)
      {
        LOG.log(Level.WARN,
                MessageFormat.format("Listener {0} raised exception",listener),
                ex);
      }
    }
  }



  public void fireIdentitiesChanged(HttpServletRequest request, AuthenticatedSubject subject)
  {
    List<AuthenticationListener> lsnrs = getListeners();

    if (lsnrs.isEmpty())
    {
      return;
    }

    AuthenticationEvent event = new AuthenticationEvent(request, AuthenticationEvent.EventType.IdentitiesChangedEvent, subject);

    for (AuthenticationListener listener : lsnrs)
    {
      // Same per-listener isolation as in fireLoggedIn.
      try
      {
        listener.identitiesChanged(event);
      }
      catch (Exception ex)
      {
        LOG.log(Level.WARN,
                MessageFormat.format("Listener {0} raised exception",listener),
                ex);
      }
    }
  }
}
