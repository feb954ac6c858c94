package com.bridatro.containerservices;

import java.text.MessageFormat;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Looks up container resources by JNDI name: EJB 2 remote homes (creating the remote object) and
 * data sources.
 */
public class ServiceLocator {

    private static final Logger LOG = Logger.getLogger(ServiceLocator.class);

    private static final String COMP_ENV = "java:comp/env/";

    private static final ServiceLocator COMPONENT = new ServiceLocator(COMP_ENV);

    private static final ServiceLocator GLOBAL = new ServiceLocator("");

    private final String prefix;

    private ServiceLocator(String prefix) {
        this.prefix = prefix;
    }

    /**
     * @param componentScoped true: names are relative to the module-scoped java:comp/env context;
     *            false: names are looked up as given
     */
    public static ServiceLocator getInstance(boolean componentScoped) {
        return componentScoped ? COMPONENT : GLOBAL;
    }

    /**
     * Looks up a remote home, narrows it to the home class and calls its create().
     *
     * @return the remote object created by the home
     * @throws IllegalStateException when the lookup or the creation fails
     */
    @SuppressWarnings("rawtypes")
    public Object createRemoteObject(String jndiName, Class homeClass) {
        Object home = PortableRemoteObject.narrow(lookup(jndiName), homeClass);
        return ContainerServicesHelper.create(home, homeClass, this.prefix + jndiName);
    }

    /**
     * @throws IllegalStateException when the lookup fails
     */
    public DataSource getDataSource(String jndiName) {
        return (DataSource) lookup(jndiName);
    }

    /**
     * @throws IllegalStateException when the lookup fails
     */
    Object lookup(String jndiName) {
        String name = this.prefix + jndiName;
        LOG.log(Level.DEBUG, MessageFormat.format("lookup({0})", name));
        try {
            InitialContext ctx = new InitialContext();
            try {
                return ctx.lookup(name);
            } finally {
                ctx.close();
            }
        } catch (NamingException e) {
            throw new IllegalStateException("unable to look up " + name, e);
        }
    }
}
