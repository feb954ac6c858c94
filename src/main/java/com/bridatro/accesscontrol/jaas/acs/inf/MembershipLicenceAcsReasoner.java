/*
 * Infers extra identities from licences. The asserted identities' ids, every resource URI found in
 * the mapping keys and the FREE licence type are set on the user access service, which is then
 * asked for its available licences per resource. For each resource holding at least one licence,
 * the query mapped to that URI runs on the identity service and the results are pooled.
 * setUserAccessService and setIdentityService must both have been called before inference.
 */
package com.bridatro.accesscontrol.jaas.acs.inf;

import com.bridatro.accesscontrol.api.UserAccessService;
import com.bridatro.acs.api.value.Identity;
import com.bridatro.acs.api.value.Licence;
import com.bridatro.acs.api.value.query.IdentityQuery;
import com.bridatro.licencing.LicenceType;

import java.net.URI;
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
 * acs licence membership identity property additional inference class
 */
public class MembershipLicenceAcsReasoner extends AcsReasoner
{
	private static final Logger LOG = Logger.getLogger(MembershipLicenceAcsReasoner.class);
	/**
	 * Only FREE licences are requested, the same fixed set on every call.
	 */
	private static final Set<LicenceType> LICENCE_TYPES = Collections.singleton(LicenceType.FREE);
	private UserAccessService              service = null;
	/**
	 * Each key groups URIs that share one query; a URI found in several keys uses whichever key
	 * the HashMap iterates first.
	 */
	private Map<Set<URI>, IdentityQuery> mapping = new HashMap<Set<URI>, IdentityQuery>();

	/**
	 * set the user access service
	 * @param srv the set the user access service
	 */
	public void setUserAccessService(UserAccessService srv) {
		LOG.log(Level.DEBUG, MessageFormat.format("setUserAccessService({0})", srv));
		service = srv;
	}
	
	/**
	 * set the inference mapping to use for identity inference
	 * @param mapping the inference mapping set
	 */
	public void setResourceMapping(Map<Set<URI>, IdentityQuery> mapping) {
		LOG.log(Level.DEBUG, MessageFormat.format("setResourceMapping({0})", mapping));
		// The mapping is replaced, not merged, and passing null leaves it empty.
		this.mapping.clear();
		if (mapping != null) {
			this.mapping.putAll(mapping);
		}
	}

	/**
	 * run the mapped query for each resource the asserted identities hold a licence for
	 * to infer the implied identities
	 * @see com.bridatro.accesscontrol.jaas.acs.inf.AcsReasoner#getInferredIdentities
	 */
	@Override
	public Set<Identity> getInferredIdentities(Set<Identity> asserted) throws LoginException
	{
		LOG.log(Level.DEBUG, MessageFormat.format("getInferredIdentities({0})", asserted));
		
		
		// The three values are set on the service before getAvailableLicences is called.
		service.setIdentityIds(getAllIdentityIds(asserted));
		// The item ids are the union of all mapping keys, so keys {a,b} and {b,c} give {a,b,c}.
		service.setItemIds(getAllItemIds());
		service.setLicenceTypes(LICENCE_TYPES);
		
        final Map<URI, Set<Licence>> licences = service.getAvailableLicences();
		Set<Identity> inferred = new HashSet<Identity>();
		try
		{
			for(Map.Entry<URI, Set<Licence>> en : licences.entrySet()) {
				// Resources whose licence set is empty grant nothing and are skipped.
				if(!en.getValue().isEmpty()) {
					IdentityQuery query = getResourceMapping(en.getKey());
					Set<Identity> g = getIdentityService().query(query);
					inferred.addAll(g);
				}
			}
		}
		catch(RemoteException e) {
			LOG.log(Level.ERROR, "unable to infer additional identities", e);
			LoginException le = new LoginException("unable to infer additional identities");
			le.initCause(e);
			throw le;
		}
		return Collections.unmodifiableSet(inferred);
	}
	
	/**
	 * Duplicate ids collapse to one entry.
	 */
	private Set<String> getAllIdentityIds(Set<Identity> identities) {
		Set<String> ids = new HashSet<String>();
		for(Identity i : identities) {
			ids.add(i.getId());
		}
		return ids;
	}
	
	private Set<URI> getAllItemIds() {
		Set<URI> ids = new HashSet<URI>();
		for(Set<URI> k : mapping.keySet()) {
			ids.addAll(k);
		}
		return ids;
	}

	/**
	 * Scans the keys linearly and returns null when no key holds the URI.
	 */
	private IdentityQuery getResourceMapping(URI value) {
		IdentityQuery query = null;
		for(Set<URI> k : mapping.keySet()) {
			if(k.contains(value)) {
				query = mapping.get(k);
				break;
			}
		}
		return query;
	}
}
