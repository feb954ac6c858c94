package com.bridatro.authentication.login.user;

import com.bridatro.user.IdentityType;
import com.bridatro.user.Person;
import com.bridatro.user.Role;

import java.util.Map;
import java.util.Set;

/**
 * <p>An Identity of type {@link IdentityType#PERSON}.</p>
 */
public class PersonImpl extends DefaultIdentityImpl implements Person
{
	private static final long serialVersionUID = 1L;

	/**
	 * <p>Construct a Person.</p>
	 * 
	 * @see DefaultIdentityImpl#DefaultIdentityImpl(String, String, IdentityType, Map, String, Set)
	 */
	public PersonImpl(String id, String name, Map<String, ?> props, String loginId, Set<Role> roles)
	{
		super(id, name, IdentityType.PERSON, props, loginId, roles);
	}

	/**
	 * <p>A Person is complete when it has an id and its "incomplete" property is absent or
	 * "false" in any case; a present key with a null value counts as incomplete.</p>
	 */
	@Override
	public boolean isComplete()
	{
		return getId() != null
			&& (!getProperties().containsKey("incomplete") || "false".equalsIgnoreCase(getProperty("incomplete")));
	}
}
