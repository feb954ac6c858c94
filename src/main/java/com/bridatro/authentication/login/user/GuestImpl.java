package com.bridatro.authentication.login.user;

import com.bridatro.user.Guest;
import com.bridatro.user.IdentityType;

/**
 * <p>The Identity of type {@link IdentityType#GUEST}, with id and name "guest" (the id of the
 * ACS guest identity), no properties, no login and no roles of its own.</p>
 *
 * @instantiation A single instance, from {@link #getInstance()}.
 */
public final class GuestImpl extends DefaultIdentityImpl implements Guest
{
	private static final long serialVersionUID = 1L;

	private static final String GUEST = "guest";

	private static final GuestImpl INSTANCE = new GuestImpl();

	private GuestImpl()
	{
		super(GUEST, GUEST, IdentityType.GUEST, null, null, null);
	}

	/**
	 * @return the Guest.
	 */
	public static GuestImpl getInstance()
	{
		return INSTANCE;
	}
}
