package com.bridatro.regactivation.interfaces;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Remote home of the registration activation bean, bound at "ejb/user/RegistrationActivation".
 */
public interface RegistrationActivationHome extends EJBHome {

    RegistrationActivationRemote create() throws CreateException, RemoteException;
}
