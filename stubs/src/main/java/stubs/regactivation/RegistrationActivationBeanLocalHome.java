/*
 * Stand-in for the registration activation bean's local home (server not available here).
 */
package stubs.regactivation;

import javax.ejb.RemoveException;

import com.bridatro.regactivation.interfaces.RegistrationActivationLocalHome;
import com.bridatro.regactivation.interfaces.RegistrationActivator;

/**
 * Stand-in for the local home of the registration activation session bean, bound as
 * {@code ejb/user/RegistrationActivationLocal}: {@link #create()} hands out a
 * {@link RegistrationActivationBean} over the ACS store of this JVM.
 */
public class RegistrationActivationBeanLocalHome implements RegistrationActivationLocalHome {

    private final String userContext;

    /**
     * @param userContext the user context of the logins made by activation
     */
    public RegistrationActivationBeanLocalHome(String userContext) {
        this.userContext = userContext;
    }

    public RegistrationActivator create() {
        return new RegistrationActivationBean(userContext);
    }

    public void remove(Object primaryKey) throws RemoveException {
        throw new RemoveException("a session object has no primary key");
    }
}
