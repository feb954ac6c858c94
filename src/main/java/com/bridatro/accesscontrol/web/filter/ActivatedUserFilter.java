package com.bridatro.accesscontrol.web.filter;

import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Identity;
import com.bridatro.user.SignIn;

import java.io.IOException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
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

/**
 * A filter to prevent auto-registered users getting access to non-public pages.
 * 
 * This is implemented by the configuration of a list of regular-expressions
 * to a filter parameter, for which the patterns should match URIs to be granted
 * access for auto-registered users.
 */
public class ActivatedUserFilter
      implements Filter, CallbackHandler
{
   /** our Log4j logger */
   private static final Logger LOG
      = Logger.getLogger(ActivatedUserFilter.class);

   /** the init parameter holding the comma-separated URL patterns to allow access for */
   private static final String ALLOWED_URLS = "allowedUrls";

   /** the patterns allowed */
   private Set<Pattern> allowed = new HashSet<Pattern> ();


   public ActivatedUserFilter ()
   {
      super ();
   }


   /**
    * Obtain the configuration parameters we need
    */
   public void init (FilterConfig cfg)
      throws ServletException
   {
      LOG.log (Level.INFO, "init(...)");

      // The value is split on bare commas with no trimming, so "/a/.*, /b" gives a second pattern
      // " /b" with a leading space.
      String allowed = cfg.getInitParameter (ALLOWED_URLS);

      // With no parameter the set stays empty, so no URL is allowed and every request logs out
      // auto-registered sign-ins.
      if (allowed == null) {
         LOG.log (Level.WARN, "no allowed URLs have been specified for non-activated users ... is that what you meant?");

         return;
      }

      for (String s: allowed.split (",")) {
         try {
            this.allowed.add (Pattern.compile (s));
         }
         catch (PatternSyntaxException e) {
            // A bad pattern is only logged and skipped; the remaining patterns still load and init
            // does not fail.
            LOG.log (Level.ERROR, MessageFormat.format ("discarding invalid pattern {0}", s), e);
         }
      }

      LOG.log (Level.INFO, MessageFormat.format ("non-activated users will be allowed access to the following URLs only: {0}", allowed));
   }


   /**
    * Free any resources we acquired. As things are this is a no-op.
    */
   public void destroy()
   { }


   /**
    * Request/response interception.
    */
   public void doFilter (ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException
   {
      LOG.log (Level.DEBUG, "doFilter(...)");

      HttpServletRequest req = (HttpServletRequest)request;

      HttpSession session = req.getSession ();
      AuthenticatedSubject subj = AuthenticatedSubject.getAuthenticatedSubject (session);

      String ctx = req.getContextPath ();
      // Patterns see the context-relative path: for context "/app" and URI "/app/about/x", url is
      // "/about/x".
      String url = req.getRequestURI ().substring (ctx.length ());

      boolean allow = false;

      LOG.log (Level.DEBUG, MessageFormat.format ("checking whether request for {0} is allowed", url));

      for (Pattern p: allowed) {
         // matches() needs the whole path to match, so "/about" does not admit "/about/x";
         // prefixes need ".*".
         if (p.matcher (url).matches ()) {
            LOG.log (Level.DEBUG, MessageFormat.format ("request is for an allowed URL ({0})", p));

            allow = true;
            break;
         }
      }

      if (!allow && subj != null) {
         // every sign-in that carries a non-activated user is logged out
         Set<String> disallowed = new HashSet<String> ();

         for (SignIn s: subj.getSignIns ()) {
            boolean b = true;

            for (Principal p: s.getPrincipals ()) {
               if (p instanceof Identity) {
                  // Only the presence of the property counts; any value, even an empty one, marks
                  // the sign-in as auto-registered.
                  String v = ((Identity)p).getProperty ("autoRegistration");

                  if (v != null) {
                     LOG.log (Level.DEBUG, MessageFormat.format ("disallow request for non-activated user {0}", p));
                     b = false;
                     break;
                  }
               }
               else
                  LOG.log (Level.WARN, "ignoring a Principal that is not an Identity");
            }

            // One matching Identity marks the whole sign-in, including any other principals it
            // carries.
            if (!b)
               // we cannot modify subj.getSignIns() while iterating over it
               disallowed.add (s.getId ());
         }

         // This filter serves as the callback handler, and its handle() does nothing. The request
         // then continues down the chain whether or not sign-ins were removed.
         for (String s: disallowed)
            subj.logout (s, this);
      }

      // let the filter chain operate normally
      chain.doFilter (request, response);
   }


   /**
    * While SignIns might be interrogated for the subject, there should not
    * actually be any required interaction with them, so this is a no-op.
    */
   @Override
   public void handle(Callback[] callbacks)
      throws IOException, UnsupportedCallbackException
   { }

}

// eof
