/*
 * Authenticates with a username and password from the credentials map inherited from
 * AcsAuthenticator. containsSufficientCredentials requires both keys, getQuery turns them into a
 * UsernamePasswordCredentialQuery carrying the context, and getAuthenticationMethods reports
 * password once isAuthenticated is true.
 */
package com.bridatro.accesscontrol.jaas.acs.auth;

import com.bridatro.accesscontrol.api.value.AuthenticationMethod;
import com.bridatro.acs.api.value.query.IdentityQuery;
import com.bridatro.acs.api.value.query.UsernamePasswordCredentialQuery;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class UsernamePasswordAcsAuthenticator extends AcsAuthenticator
{
	/** username property key */
	public static final String USERNAME = "username";
	/** password property key */
	public static final String PASSWORD = "password";
	
	@Override
	protected boolean containsSufficientCredentials()
	{
		Map<String, String> credentials = getCredentials();
		// Only the presence of both keys is checked, not their values.
		return credentials.containsKey(USERNAME) && credentials.containsKey(PASSWORD);
	}

	@Override
	protected IdentityQuery getQuery()
	{
		UsernamePasswordCredentialQuery query = new UsernamePasswordCredentialQuery();
		query.setContext(getContext());
		final Map<String, String> credentials = getCredentials();
		query.setUsername(credentials.get(USERNAME));
		// The password goes into the query as a new char array built from the string.
		query.setPassword(credentials.get(PASSWORD).toCharArray());
		return query;
	}

	@Override
	public Set<AuthenticationMethod> getAuthenticationMethods()
	{
		Set<AuthenticationMethod> method = null;
		// Before authentication succeeds an empty set is returned, so no method is claimed for a
		// pending or failed login.
		if(isAuthenticated()) {
			method = Collections.singleton(AuthenticationMethod.password);
		}
		else {
			method = Collections.emptySet();
		}
		return method;
	}

}
