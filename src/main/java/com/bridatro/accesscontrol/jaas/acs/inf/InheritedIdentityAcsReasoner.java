/*
 * Infers extra identities by asking the identity service, held by the AcsReasoner parent, for the
 * ancestors of each asserted identity in turn and pooling every answer into one set. A
 * RemoteException from any query ends the loop and is rethrown as a LoginException, so the caller
 * sees a failed login rather than a partial set.
 */
package com.bridatro.accesscontrol.jaas.acs.inf;

import com.bridatro.acs.api.value.Identity;
import com.bridatro.acs.api.value.query.AxisIdentityQuery;
import com.bridatro.acs.api.value.query.QueryAxis;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * identity inheritance based acs additional identity inference class 
 */
public class InheritedIdentityAcsReasoner extends AcsReasoner
{
	private static final Logger LOG = Logger.getLogger(InheritedIdentityAcsReasoner.class);

	/**
	 * query the ancestor identities of each asserted identity as the implied identities
	 * @see com.bridatro.accesscontrol.jaas.acs.inf.AcsReasoner#getInferredIdentities
	 */
	@Override
	public Set<Identity> getInferredIdentities(Set<Identity> asserted) throws LoginException
	{
		LOG.log(Level.DEBUG, MessageFormat.format("getInferredIdentities({0})", asserted));
		Set<Identity> inferred = new HashSet<Identity>();
		try
		{
			// One ancestor-axis query runs per identity, each with a single origin; an empty
			// asserted set yields an empty result without any query.
			for(Identity i : asserted) {
				AxisIdentityQuery q = new AxisIdentityQuery();
				q.setAxis(QueryAxis.ancestor);
				q.setOriginIdentities(Collections.singleton(i));
				// setIdentityService must have been called before this runs; ancestors shared by
				// several identities are kept once by the HashSet.
				inferred.addAll(getIdentityService().query(q));
			}
		}
		catch(RemoteException e) {
			LOG.log(Level.ERROR, "unable to infer additional identities", e);
			LoginException le = new LoginException("unable to infer additional identities");
			// Attaching the remote failure as the cause keeps its stack trace for the login
			// caller.
			le.initCause(e);
			throw le;
		}
		LOG.log(Level.DEBUG, MessageFormat.format("inferred identities: {0}", inferred));
		// The returned set is read-only.
		return Collections.unmodifiableSet(inferred);
	}

}
