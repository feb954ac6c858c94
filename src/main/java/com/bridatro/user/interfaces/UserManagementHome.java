package com.bridatro.user.interfaces;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Remote home interface of the user management bean.
 */
public interface UserManagementHome extends EJBHome
{
    UserManagement create() throws CreateException, RemoteException;
}
