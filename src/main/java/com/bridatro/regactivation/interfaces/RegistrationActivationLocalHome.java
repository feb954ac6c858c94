package com.bridatro.regactivation.interfaces;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Local home of the registration activation bean, bound at "ejb/user/RegistrationActivationLocal".
 */
public interface RegistrationActivationLocalHome extends EJBLocalHome {

    RegistrationActivator create() throws CreateException;
}
