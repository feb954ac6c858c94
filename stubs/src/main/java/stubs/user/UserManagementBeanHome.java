/*
 * Stand-in for the user management bean's remote home (server not available here).
 */
package stubs.user;

import java.rmi.RemoteException;

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

import com.bridatro.user.interfaces.UserManagement;
import com.bridatro.user.interfaces.UserManagementHome;

/**
 * Stand-in for the home of the user management session bean, bound as {@code ejb/UserManagement}:
 * {@link #create()} hands out a {@link UserManagementBean} over the ACS store of this JVM.
 */
public class UserManagementBeanHome implements UserManagementHome {

    public UserManagement create() {
        return new UserManagementBean();
    }

    /** Does nothing: the bean keeps no state. */
    public void remove(Handle handle) {
    }

    public void remove(Object primaryKey) throws RemoveException {
        throw new RemoveException("a session object has no primary key");
    }

    public EJBMetaData getEJBMetaData() throws RemoteException {
        throw new RemoteException("meta data is not supported by the user management stand-in");
    }

    public HomeHandle getHomeHandle() throws RemoteException {
        throw new RemoteException("handles are not supported by the user management stand-in");
    }
}
