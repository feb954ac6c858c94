package com.bridatro.authentication.login.user;

import java.security.Principal;
import java.util.Enumeration;

/**
 * <p>A Principal that holds other Principals as its Members. The login modules keep the caller
 * principal, the sequence of caller principals and the role groups of a Subject as Groups.</p>
 */
public interface Group extends Principal
{
	/**
	 * <p>Add a Member to the Group.</p>
	 * 
	 * @param user the Principal to add.
	 * @return true if the Member was added, false if it was already a Member.
	 */
	boolean addMember(Principal user);

	/**
	 * <p>Remove a Member from the Group.</p>
	 * 
	 * @param user the Principal to remove.
	 * @return true if the Member was removed, false if it was not a Member.
	 */
	boolean removeMember(Principal user);

	/**
	 * @param member a Principal.
	 * @return true if the Principal is a Member of the Group.
	 */
	boolean isMember(Principal member);

	/**
	 * @return the Members of the Group.
	 */
	Enumeration<? extends Principal> members();
}
