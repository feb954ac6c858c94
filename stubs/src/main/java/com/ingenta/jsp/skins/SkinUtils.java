/*
 * Stand-in for the skin lookup of the maker's JSP skin library (outside code that cannot be had).
 * Only the members the project calls.
 */
package com.ingenta.jsp.skins;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The web application has one skin, read once from {@value #SKIN_FILE}.
 */
public final class SkinUtils {

    private static final Logger LOG = Logger.getLogger(SkinUtils.class);

    public static final String SKIN_FILE = "/WEB-INF/skin.properties";

    private static final String ATTR = Skin.class.getName();

    private SkinUtils() {
    }

    /**
     * @return the skin for the request: the application's skin
     * @throws IllegalStateException when the skin file cannot be read
     */
    public static Skin getSkin(HttpServletRequest request, ServletContext context) {
        synchronized (context) {
            Skin skin = (Skin) context.getAttribute(ATTR);
            if (skin == null) {
                skin = new Skin(load(context));
                context.setAttribute(ATTR, skin);
            }
            return skin;
        }
    }

    private static Properties load(ServletContext context) {
        Properties p = new Properties();
        InputStream in = context.getResourceAsStream(SKIN_FILE);
        if (in == null) {
            throw new IllegalStateException("no skin file " + SKIN_FILE);
        }
        try {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("unable to read skin file " + SKIN_FILE, e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                LOG.log(Level.WARN, "unable to close " + SKIN_FILE, e);
            }
        }
        return p;
    }
}
