/* Stand-in for the access control system's client library (outside code that cannot be had). */
package com.ingenta.acs.core.interfaces;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Stand-in for the home interface of the access control system's session bean (outside
 * library, not available here), looked up as {@code ejb/Acs}.
 */
public interface AcsHome extends EJBHome {

    Acs create() throws CreateException, RemoteException;
}
