/*
 * Stand-in for the front controller of the maker's request-handling framework (outside code that
 * cannot be had): the servlet web.xml maps to handlers.
 */
package com.ingenta.servlet;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Runs one handler mapping: web.xml declares one {@code <servlet>} of this class per mapping. Its
 * init-params are
 * <ul>
 * <li>{@code handler}: the handler class (public no-argument constructor);</li>
 * <li>{@code target.<outcome>} (or {@code target.<viewId>.<outcome>}): the target of an outcome,
 * either a view path to forward to (e.g. {@code /WEB-INF/jsp/signin.jsp}) or {@code redirect:} and a
 * URL (a path starting with "/" is relative to the web application), see {@link TargetFactory};</li>
 * <li>{@code param.<name>}: a handler parameter, returned by
 * {@link HandlerUtils#getHandlerParameters}.</li>
 * </ul>
 * The handler is made and initialised when the servlet is, and disposed of when it is destroyed. For
 * each request (any HTTP method) the handler's {@code getInstance()} handles it and the returned
 * target is rendered (a null target renders nothing: the handler wrote the response). A
 * {@link HandlerException} is reported as a ServletException.
 */
public class HandlerServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = Logger.getLogger(HandlerServlet.class);

    public static final String HANDLER = "handler";

    public static final String TARGET_PREFIX = "target.";

    public static final String PARAM_PREFIX = "param.";

    private static final String MAPPING_ATTR = HandlerServlet.class.getName();

    private transient Handler handler = null;

    private Map<String, String> targets = null;

    private Map<String, String> handlerParams = null;

    @Override
    public void init() throws ServletException {
        Map<String, String> t = new HashMap<String, String>();
        Map<String, String> p = new HashMap<String, String>();
        Enumeration<String> names = getInitParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            if (name.startsWith(TARGET_PREFIX)) {
                t.put(name.substring(TARGET_PREFIX.length()), getInitParameter(name));
            } else if (name.startsWith(PARAM_PREFIX)) {
                p.put(name.substring(PARAM_PREFIX.length()), getInitParameter(name));
            }
        }
        this.targets = Collections.unmodifiableMap(t);
        this.handlerParams = Collections.unmodifiableMap(p);

        String className = getInitParameter(HANDLER);
        if (className == null) {
            throw new ServletException("init-param " + HANDLER + " missing in mapping " + getServletName());
        }
        try {
            Class<?> c = Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader());
            this.handler = (Handler) c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new ServletException("unable to create handler " + className, e);
        }
        this.handler.init(new ApplicationConfig(getServletContext()));
        LOG.log(Level.INFO, MessageFormat.format("mapping {0}: handler {1}, targets {2}, parameters {3}",
                getServletName(), className, this.targets, this.handlerParams));
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        HandlerRequest hreq = HandlerRequest.getInstance(req);
        HandlerResponse hresp = HandlerResponse.getInstance(resp, hreq);
        hreq.setAttribute(MAPPING_ATTR, this);
        try {
            Target target = this.handler.getInstance().handle(hreq, hresp);
            LOG.log(Level.DEBUG, MessageFormat.format("mapping {0}: target {1}", getServletName(), target));
            if (target != null) {
                target.render(hreq, hresp);
            }
        } catch (HandlerException e) {
            throw new ServletException(e.getMessage(), e);
        }
    }

    @Override
    public void destroy() {
        if (this.handler != null) {
            this.handler.dispose();
        }
    }

    /**
     * @return the mapping serving the request, or null
     */
    static HandlerServlet getMapping(HttpServletRequest request) {
        return (HandlerServlet) request.getAttribute(MAPPING_ATTR);
    }

    String getTargetValue(String key) {
        return this.targets.get(key);
    }

    Map<String, String> getHandlerParameters() {
        return this.handlerParams;
    }
}
