package com.bridatro.accesscontrol.jaas.acs.inf;

import com.bridatro.acs.api.value.Identity;
import com.bridatro.acs.api.value.query.IdentityQuery;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * String based acs identity property additional inference class - looks for an identity's
 * property value in the configured mapping set to infer additional identities 
 */
public class IdentityPropertyAcsReasoner extends AcsReasoner
{
	private static final Logger LOG = Logger.getLogger(IdentityPropertyAcsReasoner.class);
	private String propName = null;
	/**
	 * Each key is a set of property values. A value found in several keys gets whichever key the
	 * HashMap iteration reaches first, so that order is unspecified.
	 */
	private Map<Set<String>, IdentityQuery> mapping = new HashMap<Set<String>, IdentityQuery>();

	/**
	 * set the acs property name to use for inference lookup
	 * @param name the property name
	 */
	public void setPropertyName(String name) {
		LOG.log(Level.DEBUG, MessageFormat.format("setPropertyName({0})", name));
		propName = name;
	}
	
	/**
	 * set the inference mapping to use for identity inference
	 * @param mapping the inference mapping set
	 */
	public void setPropertyMapping(Map<Set<String>, IdentityQuery> mapping) {
		LOG.log(Level.DEBUG, MessageFormat.format("setPropertyMapping({0})", mapping));
		// The mapping is replaced, not merged: entries are copied into the existing map, and a
		// null argument leaves it empty.
		this.mapping.clear();
		if (mapping != null) {
			this.mapping.putAll(mapping);
		}
	}
	
	/**
	 * look up each asserted identity's property value in the mapping and run the
	 * mapped query to infer the implied identities
	 * @see com.bridatro.accesscontrol.jaas.acs.inf.AcsReasoner#getInferredIdentities
	 */
	@Override
	public Set<Identity> getInferredIdentities(Set<Identity> asserted) throws LoginException
	{
		LOG.log(Level.DEBUG, MessageFormat.format("getInferredIdentities({0})", asserted));
		Set<Identity> inferred = new HashSet<Identity>();
		try
		{
			for(Identity i : asserted) {
				String value = i.getProperty(propName);
				IdentityQuery query = getPropertyMapping(value);
				// An identity whose property value is in no key contributes nothing.
				if(query != null) {
					inferred.addAll(getIdentityService().query(query));
				}
			}
		}
		catch(RemoteException e) {
			LOG.log(Level.ERROR, "unable to infer additional identities", e);
			LoginException le = new LoginException("unable to infer additional identities");
			le.initCause(e);
			throw le;
		}
		// Callers get a read-only view, and the set may be empty.
		return Collections.unmodifiableSet(inferred);
	}
	
	/**
	 * The first key set containing the value wins. This returns null when no key contains it.
	 */
	private IdentityQuery getPropertyMapping(String value) {
		IdentityQuery query = null;
		for(Set<String> k : mapping.keySet()) {
			if(k.contains(value)) {
				query = mapping.get(k);
				break;
			}
		}
		return query;
	}

}
