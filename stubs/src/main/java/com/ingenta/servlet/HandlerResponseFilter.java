/*
 * Stand-in for the maker's request-handling framework (outside code that cannot be had): the filter
 * that records the response of each request the web application serves, for HandlerResponse.
 */
package com.ingenta.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Mapped on /* ahead of the other filters, so that a cookie added to any {@link HandlerResponse}
 * reaches the client of the request being served, whichever servlet or filter serves it.
 */
public class HandlerResponseFilter implements Filter {

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HandlerResponse.SERVED.set((HttpServletResponse) response);
        try {
            chain.doFilter(request, response);
        } finally {
            HandlerResponse.SERVED.remove();
        }
    }

    @Override
    public void destroy() {
    }
}
