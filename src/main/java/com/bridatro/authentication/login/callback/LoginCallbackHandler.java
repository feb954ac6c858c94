/*
 * Answers JAAS callbacks from the current servlet request, session and response. The public handle
 * walks the array and passes each callback by type to an overload, which fills the callback from
 * request attributes, parameters, headers, session attributes or servlet context init parameters,
 * or writes to the response or session. Callback types with no overload are logged at warn level
 * and skipped, so a login module never gets an UnsupportedCallbackException from this handler. All
 * overloads share the request and response given to the constructor. The parameter names for user
 * name and password are fixed at construction.
 */
package com.bridatro.authentication.login.callback;

import com.ingenta.servlet.HandlerRequest;
import com.ingenta.servlet.HandlerResponse;
import com.ingenta.servlet.InvalidRequestException;
import com.ingenta.util.http.Cookies;
import com.bridatro.accesscontrol.jaas.ApplicationContextCallback;
import com.bridatro.authentication.login.LoginModuleConstants;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.LanguageCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public final class LoginCallbackHandler implements CallbackHandler {

  private static final Logger LOG = Logger.getLogger(LoginCallbackHandler.class);

  private HandlerRequest request;
  private HandlerResponse response;

  /**
   * Request parameter names, read only when the login name or login password request attribute is
   * absent.
   */
  private String inputNameUserName = null;
  private String inputNamePassword = null;

  /**
   * Uses the default parameter names from LoginModuleConstants for user name and password.
   */
  public LoginCallbackHandler(HandlerRequest request, HandlerResponse response)throws InvalidRequestException {
    this(request, response, LoginModuleConstants.PARAM_USERNAME, LoginModuleConstants.PARAM_PASSWORD);
  }

  public LoginCallbackHandler(HandlerRequest request,
                              HandlerResponse pr_response,
                              String pr_textInputUserName,
                              String pr_textInputPassword) {
    super();
    this.request = request;
    response = pr_response;

    inputNameUserName = pr_textInputUserName;
    inputNamePassword = pr_textInputPassword;
  }

  /*
   * Public API to handle callbacks.
   */
  public void handle(Callback[] cbs)
    throws UnsupportedCallbackException, IOException {
    // Callbacks are answered in array order, so a later callback sees request or session changes
    // made by an earlier one, for example a SessionAttributeCallback write followed by a read of
    // the same name.
    for (int i =0; i < cbs.length; i++) {
      if (!handle(cbs[i])) {
        handleUnsupported(cbs[i]);
      }
    }
  }

  /**
   * Dispatches a single callback to its handler.
   * @return false if the callback type is not supported.
   */
  private boolean handle(Callback callback)
    throws UnsupportedCallbackException, IOException {
    if (LOG.isDebugEnabled()) LOG.log(Level.DEBUG, MessageFormat.format("handle({0})", callback.getClass()));
    // The first matching instanceof wins, so a subclass of a listed callback goes to the overload
    // of its first listed supertype; a new callback type needs both a branch here and an overload
    // below.
    if (callback instanceof NameCallback) {
      handle((NameCallback) callback);
    } else if (callback instanceof PasswordCallback) {
      handle((PasswordCallback) callback);
    } else if (callback instanceof IPAddressCallback) {
      handle((IPAddressCallback) callback);
    } else if (callback instanceof RefererCallback) {
      handle((RefererCallback) callback);
    } else if (callback instanceof CookieCallback) {
      handle((CookieCallback) callback);
    } else if (callback instanceof EventCallback) {
      handle((EventCallback) callback);
    } else if (callback instanceof TextInputCallback) {
      handle((TextInputCallback) callback);
    } else if (callback instanceof TextOutputCallback) {
      handle((TextOutputCallback) callback);
    } else if (callback instanceof SignedLinkCallback) {
      handle((SignedLinkCallback) callback);
    } else if (callback instanceof SessionAttributeCallback) {
      handle((SessionAttributeCallback) callback);
    } else if (callback instanceof CountryCodeCallback) {
      handle((CountryCodeCallback) callback);
    } else if (callback instanceof ResourceCallback) {
      handle((ResourceCallback) callback);
    } else if (callback instanceof LanguageCallback) {
      handle((LanguageCallback) callback);
    } else if (callback instanceof ApplicationContextCallback) {
      handle((ApplicationContextCallback) callback);
    } else {
      return false;
    }
    return true;
  }

  /**
   * Handle Username.
   */
  private void handle(NameCallback callback)
    throws IOException, UnsupportedCallbackException {

    // A request attribute set earlier takes precedence over the form parameter; when both are null
    // the callback name stays unset, otherwise it is lowercased, so 'Alice' arrives as 'alice'.
    String name = (String) request.getAttribute(LoginModuleConstants.LOGIN_NAME);
    if (name == null) {
      name = request.getParameter(inputNameUserName);
    }
    if (name != null) {
      // TODO: check if lowercase is needed here
      callback.setName(name.toLowerCase());
    }
  }

  /**
   * Handle Password.
   */
  private void handle(PasswordCallback callback)
    throws IOException, UnsupportedCallbackException {
    // Same precedence as the user name, but the password is handed over unchanged as a char array,
    // and stays unset when both sources are null.
    String password = (String) request.getAttribute(LoginModuleConstants.LOGIN_PASSWORD);
    if (password == null) {
      password = request.getParameter(inputNamePassword);
    }
    if (password != null) {
      callback.setPassword(password.toCharArray());
    }
  }

  /**
   * Handle IP address.
   */
  private void handle(IPAddressCallback callback)
    throws IOException, UnsupportedCallbackException {
    callback.setInetAddress(request.getRemoteInetAddress());
  }

  /**
   * Handle Referrer.
   */
  private void handle(RefererCallback callback)
    throws IOException, UnsupportedCallbackException {
    // RefererCallback removes any ;jsessionid= segment when this URI is set, keeping the query,
    // and a null referrer stays null.
    URI referrer = request.getExternalReferrer();
    callback.setReferer(referrer);
  }

  /*
   * Handle Cookie.
   */
  private void handle(CookieCallback callback)
    throws UnsupportedCallbackException, IOException {

    // The mode depends on whether the callback already holds a cookie: one built with a name holds
    // none and is filled from the request, while one built with a cookie has it added to the
    // response.
    Cookie ck = callback.getCookie();
    if (ck == null) { // callback is in retrieve mode
      // first check if the users wants to have additional
      // action.
      callback.setCreate(request.getParameter(LoginModuleConstants.PARAM_REMEMBER) != null);

      // check if the cookie exists.
      String name = callback.getPrompt();
      // Create was set from the mere presence of the remember parameter, whatever its value, even
      // when the named cookie is not found; a missing cookie leaves getCookie returning null.
      ck = Cookies.get(name, request);
      if (ck != null) callback.setCookie(ck);

    } else {  // callback is in save mode
      response.addCookie(ck);
    }

  }

  /**
   * Handle TextOutput.
   */
  private void handle(TextOutputCallback callback)
    throws IOException, UnsupportedCallbackException {
    String message = callback.getMessage();
    // Only the message text is kept, not its type, and a later TextOutputCallback in the same pass
    // overwrites an earlier one in this request attribute.
    request.setAttribute(LoginModuleConstants.LOGIN_ERROR_ATTRIBUTE, message);
  }

  private void handle(TextInputCallback callback)
    throws IOException, UnsupportedCallbackException {
    String name = callback.getPrompt();
    // The prompt doubles as the request parameter name; a missing parameter sets the text to null.
    String value = request.getParameter(name);
    callback.setText(value);
  }

  private void handle(final SignedLinkCallback callback)
    throws IOException, UnsupportedCallbackException {

    HttpServletRequest req = request;
    // Unwraps to the innermost request, so the URI and context path come from the underlying
    // request rather than from any wrapper.
    while (req instanceof HttpServletRequestWrapper) {
      req = (HttpServletRequest) ((HttpServletRequestWrapper) req).getRequest();
    }
    String uri = req.getRequestURI();
    String context = req.getContextPath();
    LOG.log(Level.DEBUG, MessageFormat.format("request URI = {0}, context = {1}", uri, context));
    // Strips the context path prefix: with context '/app' the URI '/app/doc/1' becomes '/doc/1',
    // and a URI outside the context is kept whole.
    if (uri.startsWith(context)) {
      uri = uri.substring(context.length());
    }
    callback.setURI(uri);
    ServletContext sctx = request.getSession().getServletContext();
    String param = null;

    // Each signed link field comes from a request parameter whose name a servlet context init
    // parameter can override, falling back to names such as 'originator' or 'timestamp'; an absent
    // parameter gives null.
    param = getContextParameter(sctx, "com.bridatro.authentication.login.SignedLinkOriginatorParam", "originator");
    callback.setOriginator(request.getParameter(param));

    param = getContextParameter(sctx, "com.bridatro.authentication.login.SignedLinkIdentityParam", "identity");
    callback.setIdentity(request.getParameter(param));

    param = getContextParameter(sctx, "com.bridatro.authentication.login.SignedLinkTimestampParam", "timestamp");
    callback.setTimestamp(request.getParameter(param));

    param = getContextParameter(sctx, "com.bridatro.authentication.login.SignedLinkSignatureParam", "signature");
    callback.setSignature(request.getParameter(param));

    param = getContextParameter(sctx, "com.bridatro.authentication.login.SignedLinkUsernameParam", "username");
    callback.setUsername(request.getParameter(param));
  }

  /**
   * Returns the configured init parameter when present, otherwise the given default; an empty
   * configured value is returned as it is.
   */
  private String getContextParameter(ServletContext sctx, String paramName, String defaultParamValue) {
    String value = sctx.getInitParameter(paramName);
    if (value == null) value = defaultParamValue;
    return value;
  }

  /**
   * Only reads the principal and discards it; having an overload means event callbacks count as
   * handled and are not logged as unsupported.
   */
  private void handle(EventCallback callback)
    throws IOException, UnsupportedCallbackException {
    // how to handle such events???
    callback.getUserPrincipal();
  }

  /**
   * Called for any callback that has no overload; the callback's toString goes into the warning,
   * and processing goes on with the next callback.
   */
  private void handleUnsupported(Callback callback) {
    LOG.log(Level.WARN, MessageFormat.format("Ignoring {0}", callback));
  }

  private void handle(SessionAttributeCallback callback)
    throws UnsupportedCallbackException, IOException{
    String attrName = callback.getAttributeName();
    HttpSession session = request.getSession();

    // A write with a null value removes the attribute, which clears an earlier entry; a read casts
    // the stored value to String, so a non-String value raises ClassCastException.
    if (callback.isWriteAction()) {
      if (callback.getAttributeValue() != null) {
        session.setAttribute(attrName, callback.getAttributeValue());
      } else {
        session.removeAttribute(attrName);
      }
    } else {
      callback.setAttributeValue((String) session.getAttribute(attrName));
    }
  }

  private void handle(CountryCodeCallback ccb) {

    String code = null;
    // Header values are checked in order. A value without '-' such as "en" is skipped, and "en-gb"
    // gives "GB"; in a list the region ends at its entry, so "en-US,en;q=0.9" gives "US". The code
    // stays null when no value has a '-'.
    Enumeration en = request.getHeaders("accept-language");
    while ((code == null) && en.hasMoreElements()) {
      String value = (String) en.nextElement();
      int i = value.indexOf('-');
      if (i > -1) {
        // Takes everything after the first '-' up to a comma or semicolon, even when that is not
        // the first entry, so 'en,fr-CA' gives 'CA' and 'zh-Hant-TW' gives 'HANT-TW'.
        code = value.substring(i + 1).split("[,;]")[0].trim().toUpperCase();
      }
    }
    ccb.setCountryCode(code);
  }

  private void handle(ResourceCallback rcb) {
    // The callback name is looked up as a servlet context init parameter. A value starting with
    // '/' is read as a web application resource, and any other value is opened as a URL.
    ServletContext sctx = request.getSession().getServletContext();
    String res = sctx.getInitParameter(rcb.getName());

    LOG.log(Level.DEBUG, MessageFormat.format("requested resource: {0}", res));
    InputStream in = null;
    if (res != null) {
      if (res.startsWith("/")) {
        in = sctx.getResourceAsStream(res);
        // When the plain path finds nothing, it is retried under the class folder, so
        // '/login.properties' becomes '/WEB-INF/classes/login.properties'.
        if (in == null) in = sctx.getResourceAsStream("/WEB-INF/classes" + res);
      } else {
        LOG.log(Level.DEBUG, "getting URL " + res);
        try {
          // MalformedURLException is an IOException, so a bad URL is caught here too; either
          // failure is logged and leaves the stream null.
          URL u = new URL(res);
          in = u.openStream();
        } catch (IOException e) {
          LOG.log(Level.ERROR, "unable to get URL " + res, e);
        }
      }
    }
    // The stream is handed over unread and this handler does not close it; it is null when the
    // init parameter is absent or nothing could be opened.
    rcb.setResource(in);
  }

  private void handle(LanguageCallback lcb) {
    // Uses the locale the servlet container reports for the request, taken from Accept-Language or
    // the server default.
    lcb.setLocale(request.getLocale());
  }

  private void handle(ApplicationContextCallback cb) {
    ServletContext sctx = request.getSession().getServletContext();
    // Looks up the Spring root web application context, which is null when none is registered in
    // the servlet context.
    ApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(sctx);
    cb.setApplicationContext(ctx);
  }
}
