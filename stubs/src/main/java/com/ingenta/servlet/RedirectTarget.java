/*
 * Stand-in for the redirect target of the maker's request-handling framework (outside code that
 * cannot be had). Only the members the project calls.
 */
package com.ingenta.servlet;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Sends the client an HTTP redirect. An absolute URL (one with a scheme) is sent as it is; a path
 * starting with "/" is taken as relative to the web application and gets the context path in front;
 * any other URL is relative to the current request.
 */
public class RedirectTarget implements Target {

    private static final Logger LOG = Logger.getLogger(RedirectTarget.class);

    private static final Pattern ABSOLUTE = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");

    private final String url;

    private RedirectTarget(String url) {
        this.url = url;
    }

    /**
     * @param url where to send the client
     */
    public static RedirectTarget create(String url) {
        return new RedirectTarget(url);
    }

    public void render(HandlerRequest request, HandlerResponse response) throws IOException {
        String location = this.url;
        if (!ABSOLUTE.matcher(location).matches() && location.startsWith("/")) {
            location = request.getContextPath() + location;
        }
        LOG.log(Level.DEBUG, "redirect to " + location);
        response.sendRedirect(location);
    }

    @Override
    public String toString() {
        return "redirect:" + this.url;
    }
}
