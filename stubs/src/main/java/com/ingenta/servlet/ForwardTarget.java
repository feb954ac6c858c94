/*
 * Part of the stand-in for the maker's request-handling framework (outside code that cannot be
 * had): the view target the TargetFactory builds from a mapping's configured view path.
 */
package com.ingenta.servlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Forwards the request, with its attributes, to a view path relative to the web application.
 */
class ForwardTarget implements Target {

    private static final Logger LOG = Logger.getLogger(ForwardTarget.class);

    private final String path;

    ForwardTarget(String path) {
        this.path = path;
    }

    public void render(HandlerRequest request, HandlerResponse response) throws ServletException, IOException {
        LOG.log(Level.DEBUG, "forward to " + this.path);
        RequestDispatcher rd = request.getRequestDispatcher(this.path);
        if (rd == null) {
            throw new ServletException("no view at " + this.path);
        }
        rd.forward(request, response);
    }

    @Override
    public String toString() {
        return "forward:" + this.path;
    }
}
