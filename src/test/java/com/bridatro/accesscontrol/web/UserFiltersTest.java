/*
 * Exercises the filters around a signed-in user. Most tests go through the running test web
 * application from WebAppServer, using Browser sessions. Other tests call ActivatedUserFilter and
 * RoleAuthorizationFilter directly, passing servlet interfaces implemented by JDK dynamic proxies.
 * These proxies answer only the few calls each test cares about and return null for the rest. The
 * log test attaches a log4j appender to RoleAuthorizationFilter's logger for two requests and
 * reads the identityId MDC value from each event.
 */
package com.bridatro.accesscontrol.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import com.bridatro.accesscontrol.jaas.acs.PrincipalFactory;
import com.bridatro.accesscontrol.web.filter.ActivatedUserFilter;
import com.bridatro.authentication.link.AuthenticatedLinkGenerator;
import com.bridatro.authorization.servlet.RoleAuthorizationFilter;
import com.bridatro.test.Browser;
import com.bridatro.test.Browser.Page;
import com.bridatro.test.WebAppServer;

import stubs.acs.StoreIdentityService;

/**
 * Auto-registered sign-ins kept to the allowed URLs, the administrators' path, the audit identity of
 * a request and identity ids in the log lines.
 */
public class UserFiltersTest {

    private final WebAppServer app = WebAppServer.get();

    @Test
    public void autoRegisteredSignInIsSignedOutOutsideTheAllowedUrls() throws Exception {
        Browser b = app.browser("pat", "pat-secret");
        // A signed link for newcust with target /status.jsp is followed in pat's browser, which
        // adds a newcust sign-in next to pat's.
        String link = new AuthenticatedLinkGenerator().generatelink(
                PrincipalFactory.buildApplicationIdentity(new StoreIdentityService().getIdentity("newcust")),
                "/status.jsp").getAsString();
        assertTrue(b.get(link).text().contains("Sign-in newcust"));
        assertTrue(b.get("/signins.jsp").text().contains("Sign-in of newcust"));
        // Requesting this URL outside newcust's allowed ones is what removes the newcust sign-in.
        // Pat's earlier sign-in stays.
        b.get("/licences.jsp");
        String status = b.get("/status.jsp").text();
        assertFalse(status, status.contains("newcust"));
        assertTrue(status, status.contains("Sign-in pat"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> c, InvocationHandler h) {
        // Every call on the returned object goes to h. The unchecked cast holds because the proxy
        // implements exactly c.
        return (T) Proxy.newProxyInstance(c.getClassLoader(), new Class[] { c }, h);
    }

    @Test
    public void requestOfASessionWithoutASubjectGoesOn() throws Exception {
        // Every session call returns null, so the filter finds no subject. The request proxy
        // answers getSession, getRequestURI and getContextPath, and returns null for anything
        // else.
        HttpSession session = proxy(HttpSession.class, (o, m, a) -> null);
        HttpServletRequest req = proxy(HttpServletRequest.class, (o, m, a) -> m.getName().equals("getSession") ? session
                : m.getName().equals("getRequestURI") ? "/licences.jsp" : m.getName().equals("getContextPath") ? "" : null);
        boolean[] passed = { false };
        // The chain lambda sets passed[0] only if the filter hands the request on.
        new ActivatedUserFilter().doFilter(req, null, (rq, rs) -> passed[0] = true);
        assertTrue(passed[0]);
    }

    @Test
    public void administratorsPathNeedsTheAdministratorRole() {
        // The default browser's implicit sign-ins hold no Administrator role.
        assertEquals(403, app.browser().get("/admin/").status);
        Page p = app.browser("uniadmin", "uni-secret").get("/admin/");
        assertEquals(200, p.status);
        assertTrue(p.text().contains("Identities you administer: uni"));
    }

    @Test
    public void administratorsPathRefusesASessionWithoutASubject() throws Exception {
        final int[] status = { 0 };
        RoleAuthorizationFilter filter = new RoleAuthorizationFilter();
        // The config proxy returns "Administrator" for any call, so every init parameter the
        // filter reads has that value.
        filter.init(proxy(FilterConfig.class, (p, m, a) -> "Administrator"));
        // The response proxy stores the first argument of the filter's call as an Integer, which
        // captures the status the filter refuses with.
        filter.doFilter(proxy(HttpServletRequest.class, (p, m, a) -> proxy(HttpSession.class, (q, n, b) -> null)),
            proxy(HttpServletResponse.class, (p, m, a) -> status[0] = (Integer) a[0]), null);
        assertEquals(403, status[0]);
    }

    @Test
    public void auditIdentityIsTheUserOfTheRequest() {
        String audit = "audit identity: (\\S+)";
        Browser b = app.browser("pat", "pat-secret");
        // The test servlet prints the serving thread's audit identity. After sign-out, the guest
        // sign-in becomes that identity.
        assertEquals("pat", b.get("/test/audit-identity").find(audit));
        b.get("/signout");
        assertEquals("guest", b.get("/test/audit-identity").find(audit));
    }

    @Test
    public void logLinesCarryTheIdentityIds() {
        // Synchronized because append runs on whichever thread logs, here the server's request
        // threads.
        final List<String> ids = Collections.synchronizedList(new ArrayList<String>());
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent e) {
                ids.add(String.valueOf(e.getMDC("identityId")));
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        Logger log = Logger.getLogger(RoleAuthorizationFilter.class);
        log.addAppender(appender);
        try {
            // a new session: its implicit sign-ins reach the MDC through the listener
            app.browser().get("/admin/");
            app.browser("pat", "pat-secret").get("/admin/");
        } finally {
            log.removeAppender(appender);
        }
        // One event per request is expected. The first, from a fresh default browser, carries
        // guest and uni in either order. The second carries pat.
        assertEquals(ids.toString(), 2, ids.size());
        assertTrue(ids.get(0), ids.get(0).matches("\\[(guest,uni|uni,guest)\\]"));
        assertTrue(ids.get(1), ids.get(1).matches("\\[.*\\bpat\\b.*\\]"));
    }
}
