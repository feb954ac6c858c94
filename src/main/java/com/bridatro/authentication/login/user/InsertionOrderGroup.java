package com.bridatro.authentication.login.user;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>Implements a {@link Group} in which the order of Members is maintained.
 * Members are returned such that the Members appear in the same order in which they were added
 * to the group.</p>
 * 
 * @instantiation Construct using the usual Java conventional used for {@link Group}
 * based classes.
 *
 * @compositional-structure 1 [0..*] {@link Principal Principals}
 * 
 * @see Group
 *
 */
public class InsertionOrderGroup implements Group, Serializable
{
	// LOG is a private static final Logger that is initialised with the fully qualified class
	// name for the current instance.  This variable is used by the class to issue logging calls.
	private static final Logger LOG =
		Logger.getLogger(InsertionOrderGroup.class);

	private String name = null;
	/**
	 * Kept in insertion order and free of duplicates, because addMember checks contains first.
	 */
	private List<Principal> members = new ArrayList<Principal>();
	
	/**
	 * <p>Construct an InsertionOrderGroup with the specified name.</p>
	 * 
	 * @param groupName the name of the Group.
	 */
	public InsertionOrderGroup(String groupName)
	{
		name = groupName;
	}

	/**
	 * <p>Return true if the supplied Object is an InsertionOrderGroup
	 * that contains the same Members and has the same name
	 * as this InsertionOrderGroup.
	 * 
	 * Otherwise return false.</p>
	 * 
	 * @param other the Object to compare with.
	 * 
	 * @return true if the supplied Object is an InsertionOrderGroup
	 * that contains the same Members and has the same name as this InsertionOrderGroup.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (! (other instanceof InsertionOrderGroup))
			return false;
		
		InsertionOrderGroup g = (InsertionOrderGroup)other;
		// Order-sensitive through List.equals: the same members added in a different order are not
		// equal.
		return members.equals(g.members) && 
			((name == null) ? (g.getName() == null) : (name.equals(g.getName())));
	}
	
	@Override
	public int hashCode()
	{
		int h = 17;
		
		if (name != null)
			h += name.hashCode();
		
		// Uses the same fields as equals. Adding or removing members changes the hash, so do not
		// alter a group while it sits in a hash-based set.
		h = h * 37 + members.hashCode();
		
		return h;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addMember(Principal user)
	{
		if (members.contains(user)) {
			return false;
		}
		return members.add(user);
	}

	/**
	 * <p>This implementation invokes contains directly on this class's {@link List} member.</p>
	 */
	@Override
	public boolean isMember(Principal member)
	{
		LOG.log(Level.DEBUG, "isMember("+member+")");
		LOG.log(Level.DEBUG, "this = "+this);
		LOG.log(Level.DEBUG, "contains(...) returns " + members.contains(member));
		LOG.log(Level.DEBUG, "indexOf(...) returns " + members.indexOf(member));

		return members.contains(member);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Enumeration<? extends Principal> members()
	{
		// Enumerates the live list. Changing members while enumerating can throw
		// ConcurrentModificationException.
		return Collections.enumeration(members);
	}
	
	/**
	 * Get an unmodifiable List of the {@link Principal Principals}, in the
	 * same order in which the Principals were added using {@link #addMember(Principal)}.
	 * 
	 * @return an unmodifiable List of the Principals, in the
	 * same order in which the Principals were added.
	 * 
	 * @see #addMember(Principal)
	 */
	public List<Principal> getMembersInSequence()
	{
		// A read-only view that still reflects later adds and removes.
		return Collections.unmodifiableList(members);
	}

	/**
	 * <p>Removes the specified Member from that Group.</p>
	 */
	@Override
	public boolean removeMember(Principal user)
	{
		// Removes by equals and returns false when the principal is absent.
		return members.remove(user);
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
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return "InsertionOrderGroup: "+ name + ": " + members.toString();
	}
}
