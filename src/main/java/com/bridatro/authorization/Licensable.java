package com.bridatro.authorization;

import java.util.Set;

/**
 * Classes implementing the Licensable interface are to be used with
 * authorization frameworks such as licensing and access control list authorization.
 * 
 */
public interface Licensable {
	/**
	 * Gets the resource id.
	 * @return the resource id, usually a URI.
	 */
	public String getResourceId();
	/**
	 * Gets the resource ids.
	 * @return the set of additional resource ids. This should include the resource id as returned by
	 * getResourceId()
	 */
	public Set getResourceIds();
}
