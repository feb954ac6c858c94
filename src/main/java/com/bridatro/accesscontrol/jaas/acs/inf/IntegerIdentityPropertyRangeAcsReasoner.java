package com.bridatro.accesscontrol.jaas.acs.inf;

import com.bridatro.acs.api.value.Identity;

/** integer identity property range acs identity property additional inference class */
public class IntegerIdentityPropertyRangeAcsReasoner extends IdentityPropertyRangeAcsReasoner<Integer>
{
	@Override
	protected Integer getProperty(Identity i)
	{
		final String value = i.getProperty(getPropertyName());
		// A missing property gives null and therefore no range. Non-numeric text throws
		// NumberFormatException.
		return value == null ? null : new Integer(value);
	}

}
