package com.bridatro.accesscontrol.jaas.acs.inf;

import com.bridatro.acs.api.value.Identity;
import com.bridatro.acs.api.value.query.IdentityQuery;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Range able type based acs identity property additional inference class - 
 * looks for an identity's property value in the configured mapping set to
 * infer additional identities 
 * 
 * the query used is the one mapped to the smallest key that is not less
 * than the property value; if the value is null or no such key exists,
 * no query is used
 */
public abstract class IdentityPropertyRangeAcsReasoner<P extends Comparable<P>> extends AcsReasoner
{
	private static final Logger LOG = Logger.getLogger(IdentityPropertyRangeAcsReasoner.class);
	private String propName = null;
	/**
	 * The TreeMap keeps keys in ascending order, which the lookup loop relies on to find the
	 * smallest matching key.
	 */
	private SortedMap<P, IdentityQuery> mapping = new TreeMap<P, IdentityQuery>();

	/**
	 * set the acs property name to use for inference lookup
	 * @param name the property name
	 */
	public void setPropertyName(String name) {
		LOG.log(Level.DEBUG, MessageFormat.format("setPropertyName({0})", name));
		propName = name;
	}
	
	/** @return the configured property name */
	public String getPropertyName() {
		return propName;
	}
	

	/**
	 * set the inference mapping to use for identity inference
	 * @param mapping the inference mapping set
	 */
	public void setPropertyMapping(Map<P, IdentityQuery> mapping) {
		LOG.log(Level.DEBUG, MessageFormat.format("setPropertyMapping({0})", mapping));
		// The mapping is replaced, not merged, and a null argument leaves the range mapping empty.
		this.mapping.clear();
		if (mapping != null) {
			this.mapping.putAll(mapping);
		}
	}

	/**
	 * look up each asserted identity's property value in the range mapping and run
	 * the mapped query to infer the implied identities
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
				// Conversion is left to the subclass, and a null result means this identity
				// matches no range.
				P value = getProperty(i);
				IdentityQuery query = getPropertyMapping(value);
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
		// Callers get a read-only view of the inferred identities.
		return Collections.unmodifiableSet(inferred);
	}

	/** @return the property value as an instance of P */
	protected abstract P getProperty(Identity i);

	/** @return the query associate with the value */
	protected IdentityQuery getPropertyMapping(P value) 
	{
		P  bin  = null;
		// A null value never selects a range, so null is returned.
		if(value == null) {
			return bin == null ? null : mapping.get(bin);
		}
		// keys are sorted, so the first key not less than the value is the upper bound of its range
		for(P k : mapping.keySet()) {
			final int diff = k.compareTo(value);
			// With keys 10, 20 and 30, a value of 15 or 20 selects 20, and 5 selects 10. A value
			// of 31 selects nothing.
			if(diff >= 0) {
				bin = k;
				break;
			}
		}
		return bin == null ? null : mapping.get(bin);
	}
}
