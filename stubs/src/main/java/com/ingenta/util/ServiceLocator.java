/*
 * Stand-in for the EJB service locator of the maker's utility library (outside code that cannot be
 * had). Only the members the project calls.
 */
package com.ingenta.util;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Creates remote session beans from their EJB 2 homes found in the component's JNDI environment.
 */
public class ServiceLocator {

    private static final Logger LOG = Logger.getLogger(ServiceLocator.class);

    private static final String COMP_ENV = "java:comp/env/";

    /**
     * Looks up the home at "java:comp/env/" + jndiName, narrows it to the home class and calls its
     * create().
     *
     * @param jndiName name relative to java:comp/env, e.g. "ejb/Acs"
     * @param homeClass the remote home interface
     * @return the remote object created by the home
     * @throws IllegalStateException when the lookup or the creation fails
     */
    @SuppressWarnings("rawtypes")
    public Object createRemoteObject(String jndiName, Class homeClass) {
        String name = COMP_ENV + jndiName;
        LOG.log(Level.DEBUG, MessageFormat.format("createRemoteObject({0})", name));
        try {
            InitialContext ctx = new InitialContext();
            try {
                Object home = PortableRemoteObject.narrow(ctx.lookup(name), homeClass);
                return homeClass.getMethod("create").invoke(home);
            } finally {
                ctx.close();
            }
        } catch (NamingException e) {
            throw new IllegalStateException("unable to look up " + name, e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("unable to create remote object from " + name, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("home at " + name + " has no usable create()", e);
        }
    }
}
