/* Stand-in for the access control system server (ACS): in memory, one store per JVM. */
package stubs.acs;

import java.rmi.RemoteException;

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

import com.ingenta.acs.core.interfaces.Acs;
import com.ingenta.acs.core.interfaces.AcsHome;

/**
 * Stand-in for the home of the access control system's session bean, bound as {@code ejb/Acs}:
 * {@link #create()} hands out the one in-memory {@link AcsStore} of this JVM.
 */
public class AcsStoreHome implements AcsHome {

    public Acs create() {
        return AcsStore.getInstance();
    }

    /** Does nothing: the store is never removed. */
    public void remove(Handle handle) {
    }

    public void remove(Object primaryKey) throws RemoveException {
        throw new RemoveException("a session object has no primary key");
    }

    public EJBMetaData getEJBMetaData() throws RemoteException {
        throw new RemoteException("meta data is not supported by the ACS stand-in");
    }

    public HomeHandle getHomeHandle() throws RemoteException {
        throw new RemoteException("handles are not supported by the ACS stand-in");
    }
}
