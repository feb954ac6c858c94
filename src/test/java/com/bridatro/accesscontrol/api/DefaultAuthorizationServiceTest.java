/*
 * Checks that the authorization service grants an item only under a licence valid for it, by
 * running the isAuthorized tag in a JSP page context assembled from reflective proxies. A Spring
 * context, started once per class, holds the authorization service under the bean name the tag
 * looks up, built by UserAccessServiceTest's factory. Each check builds a session that returns the
 * subject and a servlet context that returns the Spring context. It then reports whether
 * doStartTag includes the tag's body.
 */
package com.bridatro.accesscontrol.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridatro.accesscontrol.web.taglib.IsAuthorizedTag;
import com.bridatro.user.AuthenticatedSubject;

import java.lang.reflect.Proxy;
import java.util.function.BiFunction;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * The grant/refuse rule of DefaultAuthorizationService for items, through the isAuthorized tag
 * (which takes its service from the Spring bean the program names); the refusal for a service
 * without its contract is StrutsActionsTest's (the diagnostics action).
 */
public class DefaultAuthorizationServiceTest {

    private static final String ARTICLE = "http://example.org/content/article/";

    private static GenericWebApplicationContext spring;

    @BeforeClass
    public static void startSpring() {
        // Jasper's pages keep the default factory of their first use: set it, as a JSP engine does
        if (JspFactory.getDefaultFactory() == null) {
            JspFactory.setDefaultFactory(new JspFactoryImpl());
        }
        spring = new GenericWebApplicationContext();
        // The bean name must match the one the tag reads. Prototype scope makes every lookup call
        // newAuthorizationService again, so each tag run gets a newly built service.
        spring.registerBean("accesscontrol.authorizationTag.authorizationService", AuthorizationService.class,
                UserAccessServiceTest::newAuthorizationService,
                bd -> bd.setScope(BeanDefinition.SCOPE_PROTOTYPE));
        // Refresh must come before any page looks beans up, because a GenericWebApplicationContext
        // that has not been refreshed refuses getBean.
        spring.refresh();
    }

    /** Runs the tag in a page of a session of the subject; true if it shows its body. */
    private static boolean tagShowsBody(AuthenticatedSubject subject, String service, String item) throws Exception {
        // The session answers only getAttribute of the subject attribute; the && short-circuit
        // means a[0] is read only for getAttribute, which always has an argument.
        HttpSession session = fake(HttpSession.class,
                (m, a) -> "getAttribute".equals(m) && AuthenticatedSubject.SESSION_ATTRIBUTE.equals(a[0]) ? subject : null);
        // The root web application context attribute is the standard key under which Spring's web
        // utilities find the context.
        ServletContext context = fake(ServletContext.class,
                (m, a) -> "getAttribute".equals(m) && WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE.equals(a[0]) ? spring : null);
        // Servlet, config and context are chained because the page context reaches the servlet
        // context through servlet.getServletConfig().getServletContext().
        ServletConfig config = fake(ServletConfig.class, (m, a) -> "getServletContext".equals(m) ? context : null);
        Servlet servlet = fake(Servlet.class, (m, a) -> "getServletConfig".equals(m) ? config : null);
        // getSession returns the same session whatever its arguments, with or without the create
        // flag.
        HttpServletRequest request = fake(HttpServletRequest.class, (m, a) -> "getSession".equals(m) ? session : null);
        // No error page, session needed, an 8192-byte buffer and autoflush; the response proxy
        // answers every call with null, false or 0.
        PageContext page = new JspFactoryImpl().getPageContext(servlet, request,
                fake(HttpServletResponse.class, (m, a) -> null), null, true, 8192, true);

        IsAuthorizedTag tag = new IsAuthorizedTag();
        tag.setPageContext(page);
        // A null service or item leaves the tag's own default, so the first test runs without a
        // service.
        if (service != null) {
            tag.setService(service);
        }
        if (item != null) {
            tag.setItem(item);
        }
        return tag.doStartTag() == Tag.EVAL_BODY_INCLUDE;
    }

    /**
     * Builds a JDK dynamic proxy whose calls go to the answer function by method name and
     * arguments; args is null for methods without parameters.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(DefaultAuthorizationServiceTest.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    Object value = answer.apply(method.getName(), args);
                    Class<?> r = method.getReturnType();
                    // A proxy may not return null for a primitive return type, because unboxing it
                    // would throw NullPointerException. Null therefore becomes false or 0, and
                    // hashCode gets the identity hash so proxies can sit in hash-based
                    // collections.
                    if (value == null && r == boolean.class) {
                        return false;
                    }
                    if (value == null && r == int.class) {
                        return "hashCode".equals(method.getName()) ? System.identityHashCode(proxy) : 0;
                    }
                    return value;
                });
    }

    @Test
    public void itemNeedsAValidLicenceForIt() throws Exception {
        // Pat holds a licence valid for a1, so the body is shown.
        assertTrue(tagShowsBody(UserAccessServiceTest.subjectOf("pat"), null, ARTICLE + "a1"));
        // the person's only licence on b2 excludes it by its publication dates
        assertFalse(tagShowsBody(UserAccessServiceTest.subjectOf("pat"), null, ARTICLE + "b2"));
    }

    @Test
    public void serviceAndItemMustBothBeAllowed() throws Exception {
        // Both the diagnostics service and article a1 are allowed for the institution, so the body
        // is shown.
        assertTrue(tagShowsBody(UserAccessServiceTest.subjectOf("uni"), "diagnostics", ARTICLE + "a1"));
        // an item no licence covers
        assertFalse(tagShowsBody(UserAccessServiceTest.subjectOf("uni"), "diagnostics", ARTICLE + "z9"));
    }
}
