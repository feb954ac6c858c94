package com.bridatro.authentication.login.user;

import com.bridatro.user.IdentityType;
import com.bridatro.user.Institution;
import com.bridatro.user.Role;

import java.util.Map;
import java.util.Set;

/**
 * <p>An Identity of type {@link IdentityType#INSTITUTION}.</p>
 */
public class InstitutionImpl extends DefaultIdentityImpl implements Institution
{
	private static final long serialVersionUID = 1L;

	/**
	 * <p>Construct an Institution.</p>
	 * 
	 * @see DefaultIdentityImpl#DefaultIdentityImpl(String, String, IdentityType, Map, String, Set)
	 */
	public InstitutionImpl(String id, String name, Map<String, ?> props, String loginId, Set<Role> roles)
	{
		super(id, name, IdentityType.INSTITUTION, props, loginId, roles);
	}
}
