package com.bridatro.authentication.servlet;

import com.ingenta.servlet.HandlerRequest;
import com.ingenta.servlet.HandlerResponse;
import com.bridatro.authentication.login.callback.LoginCallbackHandler;
import com.bridatro.authentication.login.user.DefaultAuthenticatedSubject;
import com.bridatro.user.AuthenticatedSubject;

import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Before passing each request on, tries JAAS logins chosen by three triggers: new session,
 * external referrer and signed link parameters.
 */
public class ImplicitAuthenticationFilter implements Filter
{
  private static final Logger LOG = Logger.getLogger(ImplicitAuthenticationFilter.class);


  /** init-param for context for configuration/realm for anonymous/guest login.  The context parameter com.bridatro.authentication.login.GuestJaasConfig is also used, if set. */
  private static final String IMPLICIT_JAAS_CONFIG    = "ImplicitJaasConfig";

  /** init-param for context for configuration/realm for referer login. */
  private static final String REFERER_JAAS_CONFIG     = "RefererJaasConfig";

  /** init-param for context for configuration/realm for signed link login. */
  private static final String SIGNED_LINK_JAAS_CONFIG = "SignedLinkJaasConfig";


  /** List of host patterns for which to ignore any referring info */
  private static final String EXCLUDE_REFERED_FROM = "ExcludeReferedFrom";

  /** List of request URI patterns for which to ignore any referring info */
  private static final String EXCLUDE_REFERED_TO = "ExcludeReferedTo";

  /** List of User Agent patterns for which no implicit login is attempted */
  private static final String EXCLUDE_USER_AGENTS = "ExcludeUserAgents";


  private List<String> jaasImplicit    = new ArrayList<String>();
  private List<String> jaasReferer     = new ArrayList<String>();
  private List<String> jaasLink        = new ArrayList<String>();

  private List<String> signedLinkParams = new ArrayList<String>();

  private Set<Pattern> refererExcludes = new HashSet<Pattern>();
  private Set<Pattern> urlExcludes = new HashSet<Pattern>();
  private Set<Pattern> agentExcludes = new HashSet<Pattern>();

  private AuthenticationListenerHelper listenerHelper = null;


  @Override
  public void init(FilterConfig config) throws ServletException
  {
    LOG.log(Level.INFO,"init");

    ServletContext sctx = config.getServletContext();

    listenerHelper = new AuthenticationListenerHelper(sctx);

    // The guest config from the context is added first, so it is tried before any
    // ImplicitJaasConfig entries. An empty value is ignored.
    String guest = getContextParameter(sctx,"com.bridatro.authentication.login.GuestJaasConfig",null);
    if (guest != null && !guest.isEmpty())
    {
      jaasImplicit.add(guest);
    }

    parseList(config.getInitParameter(IMPLICIT_JAAS_CONFIG),jaasImplicit);
    parseList(config.getInitParameter(REFERER_JAAS_CONFIG),jaasReferer);
    parseList(config.getInitParameter(SIGNED_LINK_JAAS_CONFIG),jaasLink);

    // These names are only used with containsAll, so their order does not matter. Signed-link
    // login needs all four parameters present; values are not checked here.
    signedLinkParams.add(getContextParameter(sctx,"com.bridatro.authentication.login.SignedLinkOriginatorParam","originator"));
    signedLinkParams.add(getContextParameter(sctx,"com.bridatro.authentication.login.SignedLinkIdentityParam","identity"));
    signedLinkParams.add(getContextParameter(sctx,"com.bridatro.authentication.login.SignedLinkTimestampParam","timestamp"));
    signedLinkParams.add(getContextParameter(sctx,"com.bridatro.authentication.login.SignedLinkSignatureParam","signature"));


    List<String> regexFrom = new ArrayList<String>();
    parseList(config.getInitParameter(EXCLUDE_REFERED_FROM),regexFrom);
    buildPatterns(regexFrom,refererExcludes);

    List<String> regexTo = new ArrayList<String>();
    parseList(config.getInitParameter(EXCLUDE_REFERED_TO),regexTo);
    buildPatterns(regexTo,urlExcludes);

    List<String> regexAgents = new ArrayList<String>();
    parseList(config.getInitParameter(EXCLUDE_USER_AGENTS),regexAgents);
    buildPatterns(regexAgents,agentExcludes);

    LOG.log(Level.INFO,MessageFormat.format("Implicit login configuration {0}\n\texclude user agents {1}",jaasImplicit,regexAgents));
    LOG.log(Level.INFO,MessageFormat.format("Referer login configuration {0}\n\texclude referers {1}\n\texclude URLs {2}",jaasReferer,regexFrom,regexTo));
    LOG.log(Level.INFO,MessageFormat.format("Signed link login configuration {0}",jaasLink));
  }



  @Override
  public void destroy()
  {
    LOG.log(Level.INFO,"destroy");
  }



  /**
   * Appends comma-separated tokens without trimming. StringTokenizer skips empty tokens, so "a,,b"
   * gives a and b. A value with no comma is added as it is.
   */
  private void parseList(String values, List<String> dest)
  {
    if (values == null)
    {
      // ignore
    }
    else if (values.indexOf(',') == -1)
    {
      dest.add(values);
    }
    else
    {
      StringTokenizer tok = new StringTokenizer(values,",");
      while (tok.hasMoreTokens())
      {
        dest.add(tok.nextToken());
      }
    }
  }



  private String getContextParameter(ServletContext sctx, String paramName, String defaultParamValue)
  {
    String value = sctx.getInitParameter(paramName);

    if (value == null)
    {
      value = defaultParamValue;
    }

    return value;
  }



  private void buildPatterns(List<String> regex, Set<Pattern> patterns)
  {
    for (String s:regex)
    {
      patterns.add(Pattern.compile(s));
    }
  }


  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
  {
    LOG.log(Level.DEBUG,"doFilter");

    // determine if authentication should be performed
    HttpServletRequest req = (HttpServletRequest)request;
    // Authentication outcome never blocks the request; the chain always continues after a normal
    // return.
    List<String> jaas = determineJaasRequirements(req);

    if (jaas.isEmpty())
    {
      LOG.log(Level.DEBUG,"no authentication to perform for this request");
    }
    else
    {
      doAuthentication(jaas,req,(HttpServletResponse)response);
    }

    // forward to the next link in the chain
    chain.doFilter(request, response);
  }



  private List<String> determineJaasRequirements(HttpServletRequest request)
  {
    List<String> jaas = new ArrayList<String>();


    // a new session from a non-excluded user agent triggers implicit authentication
    HttpSession sess = request.getSession();
    // getSession() creates a session when there is none, so a request without a session counts as
    // new here.
    if (sess.isNew() && filterUserAgent(request.getHeader("user-agent")))
    {
      LOG.log(Level.INFO,"new session - adding implicit authentication");
      // Triggers add up: one request may collect configs from all three lists, in the order
      // implicit, referer, signed link, with no removal of duplicates.
      jaas.addAll(jaasImplicit);
    }


    // check for external referer
    HandlerRequest hreq = HandlerRequest.getInstance(request);
    if (filterReferer(hreq.getExternalReferrer(),request.getRequestURI()) != null)
    {
      LOG.log(Level.INFO,"external referring URL - adding referer authentication");
      jaas.addAll(jaasReferer);
    }


    // check for any signed link parameters
    if (request.getParameterMap().keySet().containsAll(signedLinkParams))
    {
      LOG.log(Level.INFO,"signed link URL - adding signed link authentication");
      jaas.addAll(jaasLink);
    }


    return jaas;
  }
    


  /**
   * Uses the exclude properties to filter the external referrer.  Any excluded referer
   * is ignored for the purpose of attempting "implicit" authentication.
   *
   * @param refBy   The referrer from the parsed request.
   * @param refTo   The URI from the HTTP request being filtered.
   *
   * @return null if the referer should be excluded, refBy if not.
   */
  private URI filterReferer(URI refBy, String refTo)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.log(Level.DEBUG,MessageFormat.format("filterReferer({0},{1})",refBy,refTo));
    }

    if (refBy == null)
    {
      return null;
    }

    String host = refBy.getHost();
    // A referrer with no host skips the host excludes but is still checked against the URI
    // excludes.
    if (host != null)
    {
      for (Pattern p:refererExcludes)
      {
        if (p.matcher(host).matches())
        {
          return null;
        }
      }
    }

    for (Pattern p:urlExcludes)
    {
      // Matched against getRequestURI(), which has no query string.
      if (p.matcher(refTo).matches())
      {
        return null;
      }
    }

    return refBy;
  }



  /**
   * Uses the exclude properties to filter the user-agent header.  Any excluded user agent
   * results in false being returned.  Any request with an excluded user agent is ignored
   * for the purpose of attempting "implicit" authentication.
   *
   * @param userAgent    The user agent from the header.
   *
   * @return false if the user agent should be excluded, true if not.
   */
  private boolean filterUserAgent(String userAgent)
  {
    LOG.log(Level.INFO,MessageFormat.format("user agent: {0}",userAgent));

    // A missing user agent is never excluded.
    if (userAgent != null)
    {
      for (Pattern p:agentExcludes)
      {
        if (p.matcher(userAgent).matches())
        {
          return false;
        }
      }
    }

    return true;
  }



  private void doAuthentication(List<String> jaas,
                                HttpServletRequest request,
                                HttpServletResponse response)
  {
    LOG.log(Level.INFO,MessageFormat.format("doAuthentication({0},<request>,<response>)",jaas));

    HttpSession sess = request.getSession();
    // The session may lack a subject, for example if it was created without the session listener.
    // One is added so login has a target.
    AuthenticatedSubject subj = AuthenticatedSubject.getAuthenticatedSubject(sess);
    if (subj == null)
    {
      LOG.log(Level.DEBUG,"adding AuthenticatedSubject to session");
      subj = new DefaultAuthenticatedSubject();
      sess.setAttribute(AuthenticatedSubject.SESSION_ATTRIBUTE,subj);
    }

    HandlerRequest hreq = HandlerRequest.getInstance(request);
    HandlerResponse hresp = HandlerResponse.getInstance(response,hreq);
    CallbackHandler cbHandler = new LoginCallbackHandler(hreq,hresp);

    // Configs are tried in list order. A LoginException is only logged, and the next config is
    // still tried. Each success fires loggedIn, so listeners may get several events for one
    // request. Other exceptions escape doFilter, and then the chain is not called.
    for (String s:jaas)
    {
      try
      {
        subj.login(s,cbHandler);
        LOG.log(Level.INFO,MessageFormat.format("Implicit authentication [{0}] logged in successfully",s));
        listenerHelper.fireLoggedIn(request,subj);
      }
      catch (LoginException e)
      {
        LOG.log(Level.INFO,MessageFormat.format("Implicit authentication [{0}] failed",s));
        if (LOG.isDebugEnabled())
        {
          LOG.log(Level.DEBUG,MessageFormat.format("Implicit authentication [{0}] failed - detail",s),e);
        }
      }
    }
  }
}
