/*
 * Holds a mutable sign-in: its principals, the chosen user principal, its authentication features
 * and a login context, with a time fixed at construction. Code in this package fills it through
 * package-private adders. setUserPrincipal requires the principal to be in the set already and
 * then derives the id once. Equality and hashing depend only on that id, so an instance's hash
 * changes when the id is first set.
 */
package com.bridatro.authentication.login;

import com.bridatro.user.AuthenticationFeature;
import com.bridatro.user.Identity;
import com.bridatro.user.SignIn;

import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.login.LoginContext;

import org.apache.commons.codec.binary.Base64;

/**
 * Implementation of a SignIn.
 *
 */
class MutableSignInImpl implements SignIn
{
	private static final String UTF8 = "UTF-8";
	/**
	 * Captured when the object is built and reused as the first part of the id key.
	 */
	private final long time = System.currentTimeMillis();
	private Set<Principal> principals = new HashSet<Principal>();
	private Principal user = null;
	private String id = null;
	private Set<AuthenticationFeature> features = new HashSet<AuthenticationFeature>();
	/**
	 * Transient, so it is left out if the object is ever serialized.
	 */
	private transient LoginContext ctx = null;

	/**
	 * ID determines equality.
	 */
	@Override
    public boolean equals(Object other)
	{
		if (!(other instanceof SignIn))
			return false;
		String otherId = ((SignIn)other).getId();
		// Two sign-ins that both lack an id compare equal.
		return (id == null && otherId == null) || (id != null && id.equals(otherId) );
	}

	/**
	 * ID determines hashCode.
	 */
	@Override
    public int hashCode()
	{
		int h = 0;
		if (id != null)
			h = id.hashCode();
		// A missing id hashes to 0, in line with equals treating two null ids as equal.
		return h;
	}

	@Override
    public long getTime()
	{
		return time;
	}

	/**
	 * Generated when the user principal is set.
	 * @return a Base64 encoded string, derived from the user-identity and time.
	 */
	@Override
    public String getId()
	{
		return id;
	}

	@Override
    public void setLoginContext(LoginContext lc)
	{
		this.ctx = lc;
	}

	@Override
    public LoginContext getLoginContext()
	{
		return ctx;
	}

	@Override
    public Set<Principal> getPrincipals()
	{
		// A read-only view of the live set, so principals added later still show through.
		return Collections.unmodifiableSet(principals);
	}

	@Override
    public <T extends Principal> Set<T> getPrincipals(Class<T> clazz)
	{
		// A filtered copy, so later additions do not appear in it.
		Set<T> set = new HashSet<T>();
		for (Principal p : principals)
			if (clazz.isInstance(p))
				set.add(clazz.cast(p));
		return Collections.unmodifiableSet(set);
	}

	boolean addPrincipal(Principal p)
	{
		return principals.add(p);
	}

	boolean addAllPrincipals(Set<? extends Principal> set)
	{
		return principals.addAll(set);
	}

	@Override
    public Principal getUserPrincipal()
	{
		return user;
	}

	public void setUserPrincipal(Principal p)
	{
		// Rejects principals that were not added first through addPrincipal or addAllPrincipals.
		if (!principals.contains(p))
			throw new IllegalArgumentException("UserPrincipal is not in set of principals");
		this.user = p;
		generateId();
	}

	private synchronized void generateId()
	{
		// The id is made only once; a later setUserPrincipal changes the user but not the id.
		if (this.id == null)
		{
			Base64 b64 = new Base64();
			// For example, time 1000, name "bob" and login id "L1" give the key "1000bobL1", which
			// is then Base64 encoded; a null login id appends "null".
			String key = String.valueOf(time)+user.getName();
			if (user instanceof Identity)
			{
				key += String.valueOf(((Identity)user).getLoginId());
			}
			try
			{
				byte[] enc = b64.encode(key.getBytes(UTF8));
				id = new String(enc, UTF8);
			}
			catch (UnsupportedEncodingException e)
			{
				// UTF-8 is a standard charset, so this is not expected
				throw new RuntimeException(e);
			}
		}
	}

	@Override
    public boolean hasFeature(AuthenticationFeature f)
	{
		return features.contains(f);
	}

	boolean addFeature(AuthenticationFeature f)
	{
		return features.add(f);
	}

	@Override
    public Set<String> getAcsLoginIds()
	{
		Set<String> ids = new HashSet<String>();
		// Principals without a login id are skipped.
		for (Principal p : principals)
			if (p instanceof Identity && ((Identity)p).getLoginId() != null)
				ids.add(((Identity)p).getLoginId());
		return Collections.unmodifiableSet(ids);
	}
}
