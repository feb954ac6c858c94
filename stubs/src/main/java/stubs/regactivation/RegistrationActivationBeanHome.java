/*
 * Stand-in for the registration activation bean's remote home (server not available here).
 */
package stubs.regactivation;

import java.rmi.RemoteException;

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

import com.bridatro.regactivation.interfaces.RegistrationActivationHome;
import com.bridatro.regactivation.interfaces.RegistrationActivationRemote;

/**
 * Stand-in for the remote home of the registration activation session bean, bound as
 * {@code ejb/user/RegistrationActivation}: {@link #create()} hands out a
 * {@link RegistrationActivationBean} over the ACS store of this JVM.
 */
public class RegistrationActivationBeanHome implements RegistrationActivationHome {

    private final String userContext;

    /**
     * @param userContext the user context of the logins made by activation
     */
    public RegistrationActivationBeanHome(String userContext) {
        this.userContext = userContext;
    }

    public RegistrationActivationRemote create() {
        return new RegistrationActivationBean(userContext);
    }

    /** Does nothing: the bean keeps no state. */
    public void remove(Handle handle) {
    }

    public void remove(Object primaryKey) throws RemoveException {
        throw new RemoveException("a session object has no primary key");
    }

    public EJBMetaData getEJBMetaData() throws RemoteException {
        throw new RemoteException("meta data is not supported by the registration activation stand-in");
    }

    public HomeHandle getHomeHandle() throws RemoteException {
        throw new RemoteException("handles are not supported by the registration activation stand-in");
    }
}
