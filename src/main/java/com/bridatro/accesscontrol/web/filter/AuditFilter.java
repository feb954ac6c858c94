package com.bridatro.accesscontrol.web.filter;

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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AuditFilter
      implements Filter
{
   /** our Log4j logger */
   private static final Logger LOG = Logger.getLogger ( AuditFilter.class );
   
   public AuditFilter ()
   {
      super ();
   }

   public void init (FilterConfig cfg)
   { }

   public void destroy ()
   { }

   /**
    * Extract the user identity details from the subject associated
    * with the session and pass this to the ThreadLocal storage of
    * the AuthenticatedSubject class.
    * In order to make this filter standalone, we'll do the
    * retrieval of the Identity ourselves. That then also keeps the
    * session logic to one place.
    */
   public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )
         throws IOException, ServletException
   {
      LOG.log(Level.DEBUG, "doFilter(...)");

      HttpSession session = ((HttpServletRequest) request).getSession();
      AuthenticatedSubject subj = AuthenticatedSubject.getAuthenticatedSubject (session);

      // Without a subject, or when the user principal is not an Identity, no audit id is set for
      // this request.
      if (subj != null) {
         Principal p = subj.getUserPrincipal();
         if( p instanceof Identity ){
            String id = ((Identity)p).getId();
   
            AuthenticatedSubject.setAuditIdentity( id );
         }
      }

      try {
         chain.doFilter (request, response);
      }
      finally {
         // This runs in finally so the id is cleared even when the chain throws. Because the value
         // is held per thread, it would otherwise carry over to the next request served on this
         // thread.
         AuthenticatedSubject.setAuditIdentity( null );
      }
   }
}

// eof
