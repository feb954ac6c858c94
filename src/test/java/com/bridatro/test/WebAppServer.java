package com.bridatro.test;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

import com.bridatro.user.AuthenticatedSubject;
import com.ingenta.servlet.HandlerUtils;

/**
 * The web application as web.xml, Spring and JAAS assemble it (src/main/webapp), served by ONE
 * embedded Jetty per JVM on a free port of 127.0.0.1, with JSP, Jetty's JNDI (WEB-INF/jetty-env.xml)
 * and the JAAS file of the application. The application's classes come from the test class path
 * (target/classes), so tests and application share the one in-memory ACS store. The descriptor
 * src/test/resources/web-test.xml overrides web.xml where tests need to listen in.
 */
public final class WebAppServer {

    private static WebAppServer instance = null;

    private final URI base;

    private final WebAppContext webapp;

    private WebAppServer(URI base, WebAppContext webapp) {
        this.base = base;
        this.webapp = webapp;
    }

    /**
     * @return the server of this JVM, started on first use and stopped when the JVM ends
     */
    public static synchronized WebAppServer get() {
        if (instance == null) {
            try {
                instance = start();
            } catch (Exception e) {
                throw new IllegalStateException("unable to start the web application", e);
            }
        }
        // unit tests in the same JVM may have initialised the subject class for a context of their own
        AuthenticatedSubject.init(instance.webapp.getServletContext(),
                HandlerUtils.getServiceLocator(instance.webapp.getServletContext()));
        return instance;
    }

    private static WebAppServer start() throws Exception {
        System.setProperty("java.security.auth.login.config",
                new File("src/main/webapp/WEB-INF/jaas.config").getAbsolutePath());
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        Configuration.ClassList classes = Configuration.ClassList.setServerDefault(server);
        classes.addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
                "org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
        classes.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                "org.eclipse.jetty.annotations.AnnotationConfiguration");

        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setParentLoaderPriority(true);
        // the JSTL jar, scanned for its tag libraries like a jar of WEB-INF/lib
        webapp.setExtraClasspath(new File(javax.servlet.jsp.jstl.core.Config.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI()).getPath());
        webapp.addOverrideDescriptor("src/test/resources/web-test.xml");
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.setStopAtShutdown(true);
        server.start();
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        return new WebAppServer(URI.create("http://127.0.0.1:" + port + "/"), webapp);
    }

    /**
     * @return the URI of the web application's root, e.g. http://127.0.0.1:41234/
     */
    public URI getBase() {
        return base;
    }

    /**
     * @return a new browser; with users (username, password, ...), signed in at /signin as each in
     *         turn (the implicit sign-ins of its session, guest and uni by IP address, come first);
     *         without, it has no cookies yet
     */
    public Browser browser(String... userPasswords) {
        Browser b = new Browser(base);
        for (int i = 0; i < userPasswords.length; i += 2) {
            b.signIn("/signin", userPasswords[i], userPasswords[i + 1], "/status.jsp");
        }
        return b;
    }
}
