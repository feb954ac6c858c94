/*
 * Stand-in for the application server's naming service (JNDI) outside a container: the Emailer
 * command line and plain JVMs name it with
 * -Djava.naming.factory.initial=stubs.naming.StubInitialContextFactory.
 */
package stubs.naming;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import org.h2.jdbcx.JdbcDataSource;

import stubs.acs.AcsStoreHome;
import stubs.regactivation.RegistrationActivationBeanHome;
import stubs.regactivation.RegistrationActivationBeanLocalHome;
import stubs.user.UserManagementBeanHome;

/**
 * Hands out a read-only naming context that resolves the names the code looks up: the homes of the
 * stand-in session beans (all over the one ACS store of this JVM) and the {@code jdbc/SubsLoad}
 * data source (an in-memory H2 database filled by {@code subsload.sql}). The context answers
 * {@code lookup} and {@code close} only.
 */
public class StubInitialContextFactory implements InitialContextFactory {

    /** User context of the registration activation homes. */
    private static final String USER_CONTEXT = "i";

    private static final String SUBS_LOAD_URL =
            "jdbc:h2:mem:subsload;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:subsload.sql'";

    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(StubInitialContextFactory.class.getClassLoader(),
                new Class<?>[] {Context.class}, new ContextHandler());
    }

    /**
     * @return a new object for the name
     * @throws NameNotFoundException when nothing is bound under the name
     */
    static Object lookup(String name) throws NamingException {
        switch (name) {
        case "ejb/user/RegistrationActivation":
        case "java:comp/env/ejb/user/RegistrationActivation":
            return new RegistrationActivationBeanHome(USER_CONTEXT);
        case "java:comp/env/ejb/user/RegistrationActivationLocal":
            return new RegistrationActivationBeanLocalHome(USER_CONTEXT);
        case "java:comp/env/ejb/Acs":
            return new AcsStoreHome();
        case "java:comp/env/ejb/UserManagement":
            return new UserManagementBeanHome();
        case "java:comp/env/jdbc/SubsLoad":
            JdbcDataSource ds = new JdbcDataSource();
            ds.setURL(SUBS_LOAD_URL);
            return ds;
        default:
            throw new NameNotFoundException(name);
        }
    }

    /** The context's methods: lookup by name and close; the rest are not supported. */
    private static class ContextHandler implements InvocationHandler {

        public Object invoke(Object proxy, Method method, Object[] args) throws NamingException {
            switch (method.getName()) {
            case "lookup":
                Object name = args[0];
                return StubInitialContextFactory.lookup(
                        name instanceof Name ? ((Name) name).toString() : (String) name);
            case "close":
                return null;
            case "toString":
                return "StubInitialContext";
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                throw new OperationNotSupportedException(method.getName());
            }
        }
    }
}
