/*
 * Stand-in for the application configuration of the maker's request-handling framework (outside
 * code that cannot be had). Only the members the project calls.
 */
package com.ingenta.servlet;

import javax.servlet.ServletContext;

/**
 * The configuration the controller hands to {@link Handler#init}.
 */
public class ApplicationConfig {

    private final ServletContext servletContext;

    public ApplicationConfig(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    public ServletContext getServletContext() {
        return this.servletContext;
    }
}
