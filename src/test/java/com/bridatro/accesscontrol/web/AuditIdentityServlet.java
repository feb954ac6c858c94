package com.bridatro.accesscontrol.web;

import java.io.IOException;
import java.lang.reflect.Field;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.bridatro.user.AuthenticatedSubject;

/**
 * Nothing in the application reads the audit identity that AuditFilter sets, so this servlet, which
 * web-test.xml maps at /test/audit-identity (behind the application's filters), shows it: the body
 * is "audit identity: " and the audit identity of the thread serving the request, read from
 * AuthenticatedSubject's thread-local (which has no getter).
 */
public class AuditIdentityServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            Field f = AuthenticatedSubject.class.getDeclaredField("AUDIT_IDENTITY");
            f.setAccessible(true);
            resp.setContentType("text/plain");
            resp.getWriter().print("audit identity: " + ((ThreadLocal<?>) f.get(null)).get());
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
    }
}
