/*
 * Stand-in for the target factory of the maker's request-handling framework (outside code that
 * cannot be had). Only the members the project calls.
 */
package com.ingenta.servlet;

import java.text.MessageFormat;

import javax.servlet.ServletContext;

/**
 * Resolves a handler's outcome names to targets, using the targets of the handler mapping that is
 * serving the request (see {@link HandlerServlet}). A configured value starting with "redirect:"
 * gives a {@link RedirectTarget} to the rest of the value; any other value is a view path to forward
 * to. When parameters are given they are put into the value with {@link MessageFormat}.
 */
public class TargetFactory {

    private static final String ATTR = TargetFactory.class.getName();

    private static final String REDIRECT = "redirect:";

    /**
     * @return the factory of the web application, made on first use
     */
    public static TargetFactory getInstance(ServletContext context) {
        synchronized (context) {
            TargetFactory tf = (TargetFactory) context.getAttribute(ATTR);
            if (tf == null) {
                tf = new TargetFactory();
                context.setAttribute(ATTR, tf);
            }
            return tf;
        }
    }

    private TargetFactory() {
    }

    /**
     * @param viewId when not null, a target configured for "viewId.outcome" is used before one for
     *            the outcome alone
     * @throws UnknownTargetException when the mapping has no target for the outcome
     */
    public Target getTarget(HandlerRequest request, String viewId, String outcome) {
        return getTarget(request, viewId, outcome, null);
    }

    /**
     * As {@link #getTarget(HandlerRequest, String, String)}, formatting the configured value with
     * the given parameters.
     */
    public Target getTarget(HandlerRequest request, String viewId, String outcome, Object[] params) {
        HandlerServlet mapping = HandlerServlet.getMapping(request);
        if (mapping == null) {
            throw new UnknownTargetException("no handler mapping serves " + request.getRequestURI());
        }
        String value = null;
        if (viewId != null) {
            value = mapping.getTargetValue(viewId + "." + outcome);
        }
        if (value == null) {
            value = mapping.getTargetValue(outcome);
        }
        if (value == null) {
            throw new UnknownTargetException(MessageFormat.format("mapping {0} has no target for outcome {1}",
                    mapping.getServletName(), outcome));
        }
        if (params != null) {
            value = MessageFormat.format(value, params);
        }
        if (value.startsWith(REDIRECT)) {
            return RedirectTarget.create(value.substring(REDIRECT.length()));
        }
        return new ForwardTarget(value);
    }
}
