package com.bridatro.accesscontrol.jaas.acs.inf;

import com.bridatro.acs.api.IdentityService;
import com.bridatro.acs.api.value.Identity;

import java.text.MessageFormat;
import java.util.Set;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/** 
 * Abstract parent inference class to infer additional acs identities from acs identities 
 */
public abstract class AcsReasoner
{
	/**
	 * The logger is per instance and created from getClass(), so log lines carry the concrete
	 * reasoner's class name.
	 */
	private final Logger  LOG           = Logger.getLogger(getClass());
	/**
	 * This is null until setIdentityService is called, and every subclass queries it during
	 * inference, so it must be set first.
	 */
	private IdentityService isrv = null;
	
	/** 
	 * set the identity service used for inference queries
	 * @param srv the identity service
	 */
	public final void setIdentityService(IdentityService srv) {
		LOG.log(Level.DEBUG, MessageFormat.format("setIdentityService({0})", srv));
		isrv = srv;
	}
	
	/** @return the reasoner's identity service */
	public final IdentityService getIdentityService() {
		return isrv;
	}

	/** 
	 * return all additional inferred identities that can be inferred from the
	 * given identity set
	 * @param asserted the set of supplied, asserted identities
	 * @return the inferred identities set
	 * @throws LoginException if the inference cannot be performed
	 */
	public abstract Set<Identity> getInferredIdentities(Set<Identity> asserted) throws LoginException;
}
