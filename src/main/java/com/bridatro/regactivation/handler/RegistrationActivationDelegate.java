/*
 * Wraps a RegistrationActivator session bean so that callers deal with
 * RegistrationActivationRuntimeException instead of RemoteException. Each business method fetches
 * the bean, forwards the call with its arguments unchanged and rethrows any RemoteException
 * wrapped in that runtime exception. The bean is looked up by JNDI name on first use and cached,
 * unless setRegistrationActivator has supplied one first. switchLogin is the one method that makes
 * no bean call; it runs LoginSwitchHelper against the given authenticated subject instead.
 */
package com.bridatro.regactivation.handler;

import com.ingenta.acs.core.values.ACSIdentity;
import com.ingenta.acs.core.values.ACSLogin;
import com.bridatro.business.Delegate;
import com.bridatro.containerservices.ContainerServicesHelper;
import com.bridatro.regactivation.MismatchedIdentityTypeException;
import com.bridatro.regactivation.NoSuchIdentityException;
import com.bridatro.regactivation.RegistrationActivationRuntimeException;
import com.bridatro.regactivation.interfaces.RegistrationActivationHome;
import com.bridatro.regactivation.interfaces.RegistrationActivator;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Identity;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Delegate class which uses ContainerServicesHelper to lookup and hide
 * instances of RegistrationActivation remoteinterfaces.
 * 
 */
public class RegistrationActivationDelegate implements Delegate,
		RegistrationActivator {
	/**
	 * Null until the first getRegistrationActivator call or an explicit setRegistrationActivator.
	 */
	private RegistrationActivator registrationActivator;
	private static Logger log = Logger
			.getLogger(RegistrationActivationDelegate.class);

	/**
	 * Create a new login in a pre-existing identity
	 * 
	 * @param identity
	 *            the wrapped {@link ACSIdentity}
	 * @param loginProperties
	 *            the properties used to create a new Login
	 * @return the wrapped {@link ACSIdentity} containing the new login
	 * @throws RegistrationActivationRuntimeException
	 *             wrapped runtime exception
	 */
	public ACSIdentity createLogin(Identity identity,
			Map<String, String> loginProperties)
			throws RegistrationActivationRuntimeException {
		RegistrationActivator ejb = getRegistrationActivator();
		try {
			return ejb.createLogin(identity, loginProperties);
		} catch (RemoteException e) {
			throw new RegistrationActivationRuntimeException(e);
		}
	}

	/**
	 * maxResults is passed to the bean unchanged; any limiting happens there.
	 */
	public Collection<Identity> findPendingRegistrations(int maxResults)
			throws RegistrationActivationRuntimeException {
		RegistrationActivator ejb = getRegistrationActivator();
		try {
			return ejb.findPendingRegistrations(maxResults);
		} catch (RemoteException e) {
			throw new RegistrationActivationRuntimeException(e);
		}
	}

	public Identity getIdentity(String identityId)
			throws RegistrationActivationRuntimeException {
		RegistrationActivator ejb = getRegistrationActivator();
		try {
			return ejb.getIdentity(identityId);
		} catch (RemoteException e) {
			throw new RegistrationActivationRuntimeException(e);
		}
	}

	/**
	 * NoSuchIdentityException from the bean propagates as thrown; only RemoteException is wrapped.
	 */
	public Identity getIdentity(String username, String password)
			throws RegistrationActivationRuntimeException,
			NoSuchIdentityException {
		RegistrationActivator ejb = getRegistrationActivator();
		try {
			return ejb.getIdentity(username, password);
		} catch (RemoteException e) {
			throw new RegistrationActivationRuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public ACSIdentity linkOrMergeIdentities(Identity preExistingId,
			Identity autoRegisteredId)
			throws RegistrationActivationRuntimeException,
			MismatchedIdentityTypeException {
		RegistrationActivator ejb = getRegistrationActivator();
		try {
			// MismatchedIdentityTypeException propagates untouched, so callers can report a wrong
			// account type separately.
			return ejb.linkOrMergeIdentities(preExistingId, autoRegisteredId);
		} catch (RemoteException e) {
			throw new RegistrationActivationRuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public List<String> findResourceTitles(String identityId)
			throws RegistrationActivationRuntimeException {
		RegistrationActivator ejb = getRegistrationActivator();
		try {
			return ejb.findResourceTitles(identityId);
		} catch (RemoteException e) {
			throw new RegistrationActivationRuntimeException(e);
		}
	}

	public void linkIdentifiedRegistrations()
			throws RegistrationActivationRuntimeException {
		RegistrationActivator ejb = getRegistrationActivator();
		try {
			ejb.linkIdentifiedRegistrations();
		} catch (RemoteException e) {
			throw new RegistrationActivationRuntimeException(e);
		}
	}

	/**
	 * RemoteException is declared, but any RemoteException from the bean is caught and wrapped, so
	 * callers see the runtime exception.
	 */
	public void updateAutoRegistrationProperty(List<String> identityIds)
			throws RegistrationActivationRuntimeException, RemoteException {
		RegistrationActivator ejb = getRegistrationActivator();
		try {
			ejb.updateAutoRegistrationProperty(identityIds);
		} catch (RemoteException e) {
			throw new RegistrationActivationRuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public void switchLogin(Identity switchFromId, ACSIdentity switchToId,
			ACSLogin newlogin, AuthenticatedSubject subject)
			throws LoginException {
		log.debug("switchLogin");
		// A fresh helper per call; LoginSwitchHelper keeps no instance state.
		LoginSwitchHelper loginHelper = new LoginSwitchHelper();
		loginHelper.switchLogin(switchFromId, subject, switchToId, newlogin);
	}

	/**
	 * Looks up the remote home "ejb/user/RegistrationActivation" once per delegate instance; a
	 * bean set earlier through setRegistrationActivator skips the lookup.
	 */
	protected RegistrationActivator getRegistrationActivator() {
		log.debug("getRegistrationActivator");
		if (registrationActivator == null) {
			log.debug("getRegistrationActivator via JNDI");
			ContainerServicesHelper servicesHelper = new ContainerServicesHelper();
			registrationActivator = (RegistrationActivator) servicesHelper
					.createStatelessSessionBean(
							"ejb/user/RegistrationActivation",
							RegistrationActivationHome.class);
		}
		log.debug("returning registrationActivator");
		return registrationActivator;
	}

	public void setRegistrationActivator(
			RegistrationActivator registrationActivator) {
		log.log(Level.DEBUG, MessageFormat.format(
				"setRegistrationActivator({0})", registrationActivator));
		// Replaces any cached bean; setting null makes the next call look the bean up again.
		this.registrationActivator = registrationActivator;
	}

	@SuppressWarnings("unchecked")
	public List<Map> findLicences(String identityId)
			throws RegistrationActivationRuntimeException, RemoteException {
		RegistrationActivator ejb = getRegistrationActivator();
		try {
			return ejb.findLicences(identityId);
		} catch (RemoteException e) {
			throw new RegistrationActivationRuntimeException(e);
		}
	}
}
