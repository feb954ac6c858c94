package com.bridatro.accesscontrol.web.filter;

import com.bridatro.authentication.event.AuthenticationEvent;
import com.bridatro.authentication.event.AuthenticationListener;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Identity;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.MDC;

/** Provides for the inclusion of Identity identifiers into the Log4J MDC.
 * Without this, it's possible for (unauthenticated) application logging
 * mechanisms to have no visibility of what's going on.
 *
 * The value is set for each filtered request and refreshed on
 * authentication events.
 */
public class Log4JIdentityFilter
      implements Filter, AuthenticationListener
{
   /** the MDC placemarker for this value */
   private static final String IDENTITY_IDS = "identityId";


   public Log4JIdentityFilter ()
   {
      super ();
   }


   /**
    * Set up the initial case.
    */
   public void doFilter (ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException
   {
      HttpSession session = ((HttpServletRequest)request).getSession ();
      AuthenticatedSubject subj = AuthenticatedSubject.getAuthenticatedSubject (session);

      // This is set before the chain runs so that every log line written while the request is
      // handled carries the ids.
      MDC.put (IDENTITY_IDS, getIdentityIds (subj));

      // The removal is in finally so a reused thread does not log with the previous request's ids.
      try {
         // carry on processing request
         chain.doFilter (request, response);
      }
      finally {
         //after processing, cleanup by unsetting it
         MDC.remove (IDENTITY_IDS);
      }
   }


   /**
    * Dynamic update.
    */
   @Override
   public void loggedIn (AuthenticationEvent e)
   {
      // The callbacks overwrite the value mid-request, so log lines written after a sign-in or
      // sign-out show the new ids.
      MDC.put (IDENTITY_IDS, getIdentityIds (e.getSubject ()));
   }


   /**
    * Dynamic update.
    */
   @Override
   public void loggedOut (AuthenticationEvent e)
   {
      MDC.put (IDENTITY_IDS, getIdentityIds (e.getSubject ()));
   }


   /**
    * Dynamic update.
    */
   @Override
   public void identitiesChanged (AuthenticationEvent e)
   {
      MDC.put (IDENTITY_IDS, getIdentityIds (e.getSubject ()));
   }


   /**
    * Utility method: builds a bracketed, comma-separated list of the ids
    * of all Identity principals of the subject.
    */
   private String getIdentityIds (AuthenticatedSubject subj)
   {
      // With no subject, or no Identity principals, the result is "[]"; with ids a and b it is
      // "[a,b]".
      StringBuilder ids = new StringBuilder ("[");

      if (subj != null) {
         for (Principal p: subj.getPrincipals ()) {
            if (p instanceof Identity) {
               String id = ((Identity)p).getId ();

               // The buffer holds only "[" (length 1) until the first id, so a comma goes only
               // between ids.
               if (ids.length () > 1)
                  ids.append (",");
   
               ids.append (id);
            }
         }
      }

      ids.append (']');

      return (ids.toString ());
   }


   /**
    * We don't allocate any resources, we have nothing to tidy.
    */
   public void destroy()
   { }


   /**
    * We have nothing to set up.
    */
   public void init (FilterConfig cfg)
      throws ServletException
   { }

}

// eof
