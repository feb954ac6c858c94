/*
 * Stand-in for the handler utilities of the maker's request-handling framework (outside code that
 * cannot be had). Only the members the project calls.
 */
package com.ingenta.servlet;

import com.ingenta.util.ServiceLocator;

import java.util.Map;

import javax.ejb.EJBObject;
import javax.servlet.ServletContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class HandlerUtils {

    private static final Logger LOG = Logger.getLogger(HandlerUtils.class);

    private static final String LOCATOR_ATTR = ServiceLocator.class.getName();

    private HandlerUtils() {
    }

    /**
     * @return the handler parameters (String to String) of the mapping serving the request, or null
     *         when no handler mapping serves it
     */
    @SuppressWarnings("rawtypes")
    public static Map getHandlerParameters(HandlerRequest request) {
        HandlerServlet mapping = HandlerServlet.getMapping(request);
        return mapping == null ? null : mapping.getHandlerParameters();
    }

    /**
     * @return the service locator of the web application, made on first use
     */
    public static ServiceLocator getServiceLocator(ServletContext context) {
        synchronized (context) {
            ServiceLocator loc = (ServiceLocator) context.getAttribute(LOCATOR_ATTR);
            if (loc == null) {
                loc = new ServiceLocator();
                context.setAttribute(LOCATOR_ATTR, loc);
            }
            return loc;
        }
    }

    /**
     * Removes a remote EJB object, logging and swallowing any failure. Anything else, null included,
     * is ignored.
     */
    public static void remove(Object ejb) {
        if (ejb instanceof EJBObject) {
            try {
                ((EJBObject) ejb).remove();
            } catch (Exception e) {
                LOG.log(Level.WARN, "unable to remove EJB object", e);
            }
        }
    }
}
