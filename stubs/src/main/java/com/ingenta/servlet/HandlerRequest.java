/*
 * Stand-in for the request wrapper of the maker's request-handling framework (outside code that
 * cannot be had). Only the members the project calls.
 */
package com.ingenta.servlet;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An HTTP request as handlers see it.
 */
public class HandlerRequest extends HttpServletRequestWrapper {

    private static final Logger LOG = Logger.getLogger(HandlerRequest.class);

    protected HandlerRequest(HttpServletRequest request) {
        super(request);
    }

    /**
     * @return the request itself when it already is a HandlerRequest, else a wrapper around it
     */
    public static HandlerRequest getInstance(HttpServletRequest request) {
        if (request instanceof HandlerRequest) {
            return (HandlerRequest) request;
        }
        return new HandlerRequest(request);
    }

    /**
     * @return the Referer header when it is an absolute URI outside this web application (another
     *         host or port, or a path outside the context path); null when the header is absent,
     *         malformed or points into this application
     */
    public URI getExternalReferrer() {
        String header = getHeader("Referer");
        if (header == null) {
            return null;
        }
        URI uri;
        try {
            uri = new URI(header.trim());
        } catch (URISyntaxException e) {
            LOG.log(Level.DEBUG, "malformed referrer " + header);
            return null;
        }
        if (!uri.isAbsolute() || uri.getHost() == null) {
            return null;
        }
        return isThisApplication(uri) ? null : uri;
    }

    private boolean isThisApplication(URI uri) {
        int port = uri.getPort();
        if (port == -1) {
            port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        }
        if (!uri.getHost().equalsIgnoreCase(getServerName()) || port != getServerPort()) {
            return false;
        }
        String context = getContextPath();
        String path = uri.getPath() == null ? "" : uri.getPath();
        return context.isEmpty() || path.equals(context) || path.startsWith(context + "/");
    }

    /**
     * @return the address of the client (the peer of the connection), or null if it cannot be read
     */
    public InetAddress getRemoteInetAddress() {
        try {
            return InetAddress.getByName(getRemoteAddr());
        } catch (UnknownHostException e) {
            LOG.log(Level.WARN, "unreadable remote address " + getRemoteAddr(), e);
            return null;
        }
    }

    /**
     * @return the path within the web application that the client asked for, before any forward
     */
    public String getOriginalPath() {
        String servletPath = (String) getAttribute(RequestDispatcher.FORWARD_SERVLET_PATH);
        String pathInfo;
        if (servletPath != null) {
            pathInfo = (String) getAttribute(RequestDispatcher.FORWARD_PATH_INFO);
        } else {
            servletPath = getServletPath();
            pathInfo = getPathInfo();
        }
        return pathInfo == null ? servletPath : servletPath + pathInfo;
    }
}
