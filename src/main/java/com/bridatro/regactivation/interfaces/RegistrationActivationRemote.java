package com.bridatro.regactivation.interfaces;

import javax.ejb.EJBObject;

/**
 * Remote interface of the registration activation bean.
 */
public interface RegistrationActivationRemote extends EJBObject, RegistrationActivator {
}
