package com.bridatro.authentication.login.user;

import com.bridatro.user.Identity;
import com.bridatro.user.IdentityType;
import com.bridatro.user.Role;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * <p>An {@link Identity} built from ACS data. Its properties and roles are copied on construction
 * and cannot be changed.</p>
 * 
 * <p>Identities are equal when their type, id and login id are equal;
 * {@link #isSameIdentity(Identity)} compares type and id only.</p>
 *
 * @instantiation Built by the PrincipalFactory classes; this class serves identity types that
 * have no class of their own.
 */
public class DefaultIdentityImpl implements Identity
{
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String name;
	private final IdentityType type;
	private final Map<String, String> properties;
	private final String loginId;
	private final Set<Role> roles;

	/**
	 * <p>Construct an Identity.</p>
	 * 
	 * @param id the ACS id of the identity.
	 * @param name the name of the identity.
	 * @param type the type of the identity.
	 * @param props the properties of the identity; values that are not Strings are stored as
	 * their String value, null values are kept. May be null.
	 * @param loginId the ACS id of the validated login, or null.
	 * @param roles the roles of the identity, or null.
	 */
	public DefaultIdentityImpl(String id, String name, IdentityType type, Map<String, ?> props,
		String loginId, Set<Role> roles)
	{
		this.id = id;
		this.name = name;
		this.type = type;
		this.loginId = loginId;

		Map<String, String> p = new HashMap<String, String>();
		if (props != null) {
			for (Map.Entry<String, ?> en : props.entrySet()) {
				Object value = en.getValue();
				p.put(en.getKey(), value == null ? null : String.valueOf(value));
			}
		}
		this.properties = Collections.unmodifiableMap(p);

		Set<Role> r = EnumSet.noneOf(Role.class);
		if (roles != null) {
			r.addAll(roles);
		}
		this.roles = Collections.unmodifiableSet(r);
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public IdentityType getType()
	{
		return type;
	}

	@Override
	public Set<Role> getRoles()
	{
		return roles;
	}

	@Override
	public String getLoginId()
	{
		return loginId;
	}

	@Override
	public Map<String, String> getProperties()
	{
		return properties;
	}

	@Override
	public String getProperty(String propertyName)
	{
		return properties.get(propertyName);
	}

	@Override
	public boolean isSameIdentity(Identity other)
	{
		return other != null && type == other.getType() && Objects.equals(id, other.getId());
	}

	/**
	 * <p>Return true if the supplied Object is an Identity with the same type, id and login id.</p>
	 */
	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof Identity))
			return false;
		Identity i = (Identity) other;
		return isSameIdentity(i) && Objects.equals(loginId, i.getLoginId());
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(type == null ? null : type.name(), id, loginId);
	}

	@Override
	public String toString()
	{
		return MessageFormat.format("{0}: name={1} id={2} type={3} loginId={4}",
			getClass().getSimpleName(), name, id, type, loginId);
	}
}
