package com.bridatro.containerservices;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

import javax.ejb.EJBLocalHome;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Creates stateless session beans from the EJB 2 homes (remote or local) bound in the component's
 * java:comp/env context.
 */
public class ContainerServicesHelper {

    private static final Logger LOG = Logger.getLogger(ContainerServicesHelper.class);

    private static final ServiceLocator LOCATOR = ServiceLocator.getInstance(true);

    public ContainerServicesHelper() {
    }

    /**
     * Looks up the home at "java:comp/env/" + jndiName and calls its create(). A remote home is
     * narrowed first; a local home ({@link EJBLocalHome}) is used as it is.
     *
     * @return the bean's remote or local object
     * @throws IllegalStateException when the lookup or the creation fails
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Object createStatelessSessionBean(String jndiName, Class homeClass) {
        LOG.log(Level.DEBUG, MessageFormat.format("createStatelessSessionBean({0},{1})", jndiName, homeClass));
        if (EJBLocalHome.class.isAssignableFrom(homeClass)) {
            return create(homeClass.cast(LOCATOR.lookup(jndiName)), homeClass, jndiName);
        }
        return LOCATOR.createRemoteObject(jndiName, homeClass);
    }

    /**
     * Calls the no-argument create() of an EJB 2 home.
     */
    @SuppressWarnings("rawtypes")
    static Object create(Object home, Class homeClass, String name) {
        try {
            return homeClass.getMethod("create").invoke(home);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("unable to create bean from " + name, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("home at " + name + " has no usable create()", e);
        }
    }
}
