package com.bridatro.authentication.login.user;

import java.io.Serializable;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;

/**
 * <p>This class represents a {@link Group} containing a single Member.</p>
 * 
 * @instantiation Instantiate to create Groups of a single Member. 
 * 
 * @compositional-structure 1 [1] {@link Principal}
 *
 */
public class SingletonGroup implements Group, Serializable
{
	private String name = null;
	/**
	 * Only replaceMember can change it. It stays null if the constructor was given null.
	 */
	private Principal member = null;
	
	/**
	 * <p>Construct a SingletonGroup with the provided Name and Member Principal.</p>
	 * 
	 * @param groupName the name for the SingletonGroup.
	 * @param soleMember the Principal that is a member of this group.
	 */
	public SingletonGroup(String groupName, Principal soleMember)
	{
		name = groupName;
		member = soleMember;
	}
	
	/**
	 * <p>Return a String representation of the SingletonGroup.</p>
	 * 
	 * @return a String representation of the SingletonGroup.
	 */
	@Override
	public String toString()
	{
		return MessageFormat.format("SingletonGroup: name={0}  member={1}",
			name, (member == null ? null : member.getName()));
	}
	
	/**
	 * <p>Return true if the supplied Object is a SingletonGroup containing
	 * the same Member and Name as this SingletonGroup.</p>
	 * 
	 * @return true if the supplied Object is a SingletonGroup containing
	 * the same Member and Name as this SingletonGroup.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (! (other instanceof SingletonGroup))
			return false;
		
		SingletonGroup g = (SingletonGroup)other;
		String otherName = g.getName();
		Principal otherMember = g.getMember();
		boolean b = ((name == null) ? (otherName == null) : (name.equals(otherName)));
		// The non-short-circuit & evaluates both sides but gives the same result as &&.
		b = b & ((member == null) ? (otherMember == null) : (member.equals(otherMember)));
		return b;
	}

	/**
	 * <p>Return the hashCode for this SingletonGroup.</p>
	 */
	@Override
	public int hashCode()
	{
		// Combines the same fields as equals. After replaceMember the hash changes, so avoid
		// replacing while the group is held in a hash-based set.
		int h = 17;
		
		if (name != null)
			h = h * 37 + name.hashCode();

		if (member != null)
			h = h * 37 + member.hashCode();

		return h;
	}

	/**
	 * <p>Addition of a Member is not allowed.</p>
	 */
	@Override
	public boolean addMember(Principal user)
	{
		// The group always has exactly one slot; use replaceMember to change its occupant.
		throw new UnsupportedOperationException("cannot add members to this group");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isMember(Principal member) 
	{
		// Calls equals on the stored member, so it needs a non-null member.
		return this.member.equals(member);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Enumeration<? extends Principal> members()
	{
		// A null member yields a one-element enumeration holding null.
		return Collections.enumeration(Collections.singleton(member));
	}

	/**
	 * Removal of a Member is not allowed.
	 */
	@Override
	public boolean removeMember(Principal user)
	{
		throw new UnsupportedOperationException("cannot remove members from this group");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName()
	{
		return name;
	}
	
	/**
	 * <p>Get the sole member of this SingletonGroup.</p>
	 * 
	 * @return the sole member of this SingletonGroup.
	 */
	public Principal getMember()
	{
		return member;
	}
	
	/**
	 * <p>Replace the sole member of this SingletonGroup.</p>
	 * 
	 * @param newMember replacement Member.
	 */
	public void replaceMember(Principal newMember)
	{
		// Changes equals and hashCode results for this group.
		member = newMember;
	}
}
