/*
 * Runs the tag body once for each sign-in method declared as a servlet context init parameter.
 * doStartTag reads every parameter whose name starts with the class-name prefix into a map sorted
 * by display name and opens an iterator on it. setNextValues publishes one entry as four page
 * attributes per pass, and doAfterBody repeats this until the iterator is exhausted. doEndTag
 * writes the buffered body to the page and removes the attributes.
 */
package com.bridatro.authentication.taglib;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SignInMethodsTag extends BodyTagSupport {

    public static final String DISPLAY_NAME     = "signInDisplayName";
    public static final String USER_CTX         = "signInUserContext";
    public static final String JAAS_CFG         = "signInJaasConfiguration";
    public static final String URL              = "signInUrl";

    // context init parameters starting with this prefix describe the sign-in methods
    private static final String             PREFIX = SignInMethodsTag.class.getName() + '.';
    private static final Logger             LOG = Logger.getLogger(SignInMethodsTag.class);

    /**
     * Shared between doStartTag and each doAfterBody call, and replaced on every doStartTag, so a
     * reused tag instance starts over.
     */
    private Iterator<Map.Entry<String, String>> iter = null;

    @Override
    public int doStartTag() throws JspException {
        LOG.log(Level.DEBUG, "doStartTag");

        Map<String, String> methods = readContext();
        iter = methods.entrySet().iterator();

        BodyContent body = getBodyContent();
        // getBodyContent may return null here; when it is not null, clearing drops content left in
        // the buffer.
        if (body != null) {
            body.clearBody();
        }

        return setNextValues(true);
    }

    @Override
    public int doAfterBody() throws JspException {
        LOG.log(Level.DEBUG, "doAfterBody");

        return setNextValues(false);
    }

    @Override
    public int doEndTag() throws JspException {
        LOG.log(Level.DEBUG, "doEndTag");

        try {
            BodyContent body = getBodyContent();
            if (body != null) {
                // Every iteration writes into the same buffer, so the accumulated output is
                // written to the page once, here.
                getBodyContent().writeOut(pageContext.getOut());
            }
        } catch (IOException e) {
            JspTagException jspe = new JspTagException("exception writing output");
            jspe.initCause(e);
            throw jspe;
        }

        pageContext.removeAttribute(DISPLAY_NAME);
        pageContext.removeAttribute(USER_CTX);
        pageContext.removeAttribute(JAAS_CFG);
        pageContext.removeAttribute(URL);

        return BodyTagSupport.EVAL_PAGE;
    }

    // *********************************
    // HELPER METHODS
    // *********************************

    @SuppressWarnings("unchecked")
    private Map<String, String> readContext() {
        // A TreeMap makes methods come out in alphabetical order of display name, whatever order
        // the container enumerates the parameters in.
        Map<String, String> methods = new TreeMap<String, String>();

        ServletContext ctx = pageContext.getServletContext();
        Enumeration en = ctx.getInitParameterNames();
        while (en.hasMoreElements()) {
            String paramName = (String) en.nextElement();
            if (paramName.startsWith(PREFIX)) {
                // The display name is whatever follows the prefix. For example,
                // "com.bridatro.authentication.taglib.SignInMethodsTag.Campus" yields "Campus".
                String name = paramName.substring(PREFIX.length());
                String value = ctx.getInitParameter(paramName);
                methods.put(name, value);
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, MessageFormat.format("sign-in methods: {0}", methods));
        }

        return methods;
    }

    private int setNextValues(boolean first) {
        boolean b = iter.hasNext();

        if (b) {
            Map.Entry<String, String> en = iter.next();
            String name = en.getKey();
            String value = en.getValue();

            String userCtx = null;
            String jaasCfg = null;
            String url = null;
            // The value needs at least three comma-separated tokens: user context, JAAS
            // configuration and URL, in that order. With fewer tokens, nextToken throws
            // NoSuchElementException, and extra tokens are ignored. StringTokenizer skips empty
            // fields, so "a,,b,c" yields a, b and c.
            StringTokenizer tok = new StringTokenizer(value, ",");
            userCtx = tok.nextToken();
            jaasCfg = tok.nextToken();
            url = tok.nextToken();

            pageContext.setAttribute(DISPLAY_NAME, name);
            pageContext.setAttribute(USER_CTX, userCtx);
            pageContext.setAttribute(JAAS_CFG, jaasCfg);
            pageContext.setAttribute(URL, url);
        }

        // The first flag chooses EVAL_BODY_BUFFERED for the call from doStartTag and
        // EVAL_BODY_AGAIN for calls from doAfterBody. If there are no methods, SKIP_BODY means the
        // body never runs and no attributes are set.
        return b ? (first ? BodyTagSupport.EVAL_BODY_BUFFERED : BodyTagSupport.EVAL_BODY_AGAIN) :
            BodyTagSupport.SKIP_BODY;
    }
}
