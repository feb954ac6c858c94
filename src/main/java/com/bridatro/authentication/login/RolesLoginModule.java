package com.bridatro.authentication.login;

import com.bridatro.authentication.login.user.InsertionOrderGroup;
import com.bridatro.authentication.login.user.SingletonGroup;
import com.bridatro.user.AuthenticationFeature;
import com.bridatro.user.Identity;
import com.bridatro.user.IdentityType;
import com.bridatro.user.Role;

import java.security.Principal;
import com.bridatro.authentication.login.user.Group;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>LoginModule that groups the roles of the Identities held by a Subject into role Group Principals
 * and records the current user in a caller principal Group.</p>
 * 
 * <p>The following options are recognised by this module:
 * <dl>
 * <dt>rolesPrincipal</dt>
 * <dd>The name to be assigned to the Group Principal holding the roles of this subject.
 * The default is {@code "Roles"}</dd>
 * <dt>userPrincipal</dt>
 * <dd>The name to be assigned to the Group Principal holding the current user of this subject.
 * The default is {@code "CallerPrincipal"}</dd>
 * <dt>requireRole</dt>
 * <dd>The name of a Role required to be held by the authenticated Subject for authentication to be successful.</dd>
 * <dt>requireIdentity</dt>
 * <dd>The name of an Identity required to be held by the authenticated Subject for authentication to be successful.</dd>
 * </dl>
 * 
 * @see AbstractLoginModule
 */
public class RolesLoginModule extends AbstractLoginModule {

	/**
	 * Shared-state key. When present, getExistingUserPrincipal reads the caller from this Subject
	 * instead of its argument.
	 */
	static final String SUBJECT = "RolesLoginModule.subject";
	static final String USER_PRINCIPAL = "RolesLoginModule.userPrincipal";
	
	private static final String PRINCIPALS_OPTION       = "authenticateByPrincipals";

	private static final String ROLES_PRINCIPAL_OPTION = "rolesPrincipal";
	private static final String  USER_PRINCIPAL_OPTION = "userPrincipal";
	private static final String   PROPERTY_NAME_OPTION = "propertyName";
	private static final String  REQUIRED_ROLE_OPTION  = "requireRole";
	private static final String  REQUIRED_IDENTITY_OPTION  = "requireIdentity";
	
	private static final String EVENT_RECORDING_OPTION = "logEvents";
	private static final String EVENT_TYPE_OPTION = "eventType";
	
	private static final Logger LOG = Logger.getLogger(RolesLoginModule.class);
	
	private static final Set<Principal> EMPTY_PRINCIPAL_SET = Collections.emptySet();

	private String _rolesPrincipal;
	private String  _userPrincipal;
	private String        _propertyName;
	
	/**
	 * <p>Initializes this {@code RolesLoginModule} using the supplied arguments.</p>
	 * 
	 */
	@Override
	public void initialize(Subject subject, CallbackHandler callback, Map sharedState, Map options) {
		super.initialize(subject, callback, sharedState, options);
		// The fallback names "Roles" and "CallerPrincipal" match the fixed names that
		// PrincipalHelper.cleanGroups looks up.
		_rolesPrincipal = getOption(ROLES_PRINCIPAL_OPTION, LoginModuleConstants.GRP_ROLES);
		 _userPrincipal = getOption( USER_PRINCIPAL_OPTION, LoginModuleConstants.GRP_CALLER_PRINCIPAL);
		_propertyName = getOption( PROPERTY_NAME_OPTION,	"role");
	}
	
	/**
	 * <p>This module will succeed the login step if principals were supplied by the previous module in the stack.</p>
	 * 
	 * @throws LoginException if no principals were created by a previous module
	 */
	@Override
	public boolean login() throws LoginException {
		LOG.log(Level.DEBUG, "login");
	
		// This module checks no credentials itself. It succeeds only when stacked after a module
		// that filled "AllPrincipals" in shared state.
		Set<Principal> allPrincipals = (Set<Principal>) sharedState.get(LoginModuleConstants.SHARED_PRINCIPALS);
		if ((allPrincipals != null) && !allPrincipals.isEmpty()) {
			return true;
		} else {
			throw new LoginException("No principals were added, failing login");
		}
	}
	
	/**
	 * <p>Always returns {@code true}.</p>
	 * 
	 * @return {@code true}
	 * @see AbstractLoginModule#isAuthenticated()
	 */
	@Override
	protected boolean isAuthenticated() {
		return true;
	}
	
	/**
	 * <p>This module adds no principals of its own.</p> 
	 * 
	 * @return an empty Set
	 * @see AbstractLoginModule#getPrincipals()
	 * @see #commit()
	 * @see #abort()
	 */
	@Override
	protected Set<Principal> getPrincipals() {
		return EMPTY_PRINCIPAL_SET;
	}
	
	/**
	 * <p>This implementation calls {@link AbstractLoginModule#commit() super.commit()}.
	 * If the superclass has been successful then this module looks for Role instances that have been added to the Subject.
	 * If found, the role names are added to the list of Role groups held by the Subject.
	 * Creates Group Principals for each individual Role held by the Subject and associates the supplied
	 * User Principal as a member of the relevant Role group.</p>
	 * 
	 * @see AbstractLoginModule#commit()
	 * @see #abort()
	 */
	@Override
	public boolean commit() throws LoginException {
		LOG.log(Level.DEBUG, "commit");
	
		if (!super.commit())
			return false;
		
		// Role groups and the caller group are built before validate, because the required-role
		// check reads the role map returned by addRoles.
		Map roles = addRoles();
		Principal principal = addUserPrincipal();
		validate(subject, roles);
		
		Set<Principal> allPrincipals = (Set<Principal>) sharedState.get(LoginModuleConstants.SHARED_PRINCIPALS);
		signIn.addAllPrincipals(allPrincipals);
		signIn.setUserPrincipal(principal);
		
		// Password change needs three things: a pooled PasswordCredential, an Identity user
		// principal, and either PERSON type or the Administrator role.
		boolean allowPwdChange = getPooledCredential(PasswordCredential.class) != null;
		if (allowPwdChange && (principal instanceof Identity)) {
			Identity i = (Identity) principal;
			
			IdentityType type = i.getType();
			if (! type.equals(IdentityType.PERSON))
				allowPwdChange = i.getRoles().contains(Role.Administrator);
		} else
			allowPwdChange = false;
		
		// Every Identity must carry the same login id, and null ids are ignored. For example, ids
		// "a", null, "a" allow a change, while "a", "b" forbid it. A leading null id leaves
		// loginId unset until the first non-null id arrives.
		if (allowPwdChange) {
			String loginId = null;
			for (Principal p : allPrincipals) {
				if (p instanceof Identity) {
					String id = ((Identity) p).getLoginId();
					if (loginId == null)
						loginId = id;
					allowPwdChange &= (id == null) || loginId.equals(id);
				}
			}
		}

		Set<AuthenticationFeature> features = new HashSet<AuthenticationFeature>();
		if (allowPwdChange)
			features.add(AuthenticationFeature.ChangePassword);
		if (LOG.isDebugEnabled())
			LOG.log(Level.DEBUG, MessageFormat.format("password {0} be changed for user principal {1}", 
				allowPwdChange ? "can" : "cannot", principal.getName()));

		for (AuthenticationFeature f : features)
			signIn.addFeature(f);
		
		return true;
	}
	
	/**
	 * <p>Delegates to {@link AbstractLoginModule#abort() super.abort()}.</p>
	 * 
	 * @see AbstractLoginModule#abort()
	 * @see #commit()
	 */
	@Override
	public boolean abort() throws LoginException {
		return super.abort();
	}
	
	/**
	 * <p>Searches through the principals for the current subject.
	 * Any Role instances are aggregated into Group instances for each Role.</p>
	 * 
	 * @return the role groups keyed by role name
	 */
	private Map addRoles() {
		LOG.log(Level.DEBUG, "addRoles");
		Map<String, Group> roleMap = new HashMap<String, Group>();
			
		for (Group g : subject.getPrincipals(Group.class)) {
			if (_rolesPrincipal.equals(g.getName())) {
				Enumeration<? extends Principal> en = g.members();
				while (en.hasMoreElements()) {
					Principal p = en.nextElement();
					if (p instanceof Group)
						roleMap.put(p.getName(), (Group) p);
				}
			}
		}
		
		for (Principal principal : subject.getPrincipals()) {
			Identity identity = null;
			Set<Role> roles = Collections.emptySet();
			if (principal instanceof Identity) {
				identity = (Identity) principal;
				roles = identity.getRoles();
				if (LOG.isDebugEnabled())
					LOG.log(Level.DEBUG, MessageFormat.format("Identity {0} has role(s) {1}", principal.getName(), roles));
			}
			
			for (Role r : roles)
				addRole(r.name(), identity, roleMap);
		}
		
		Group roles = findOrCreateRoleGroup();

		Role defRole = getDefaultRole();
		IdentityType roleType = PrincipalHelper.typeForRole(defRole);
		Set<String> toRemove = new HashSet<String>();
		
		// Fall-through is deliberate. Personal drops the Institutional and Guest groups,
		// Institutional drops Guest, and Guest drops nothing, so a higher default role displaces
		// the lower ones.
		switch (defRole) {
		case Personal:
			toRemove.add(Role.Institutional.name());
		case Institutional:
			toRemove.add(Role.Guest.name());
		case Guest:
			break;
		default:
			LOG.log(Level.WARN, MessageFormat.format("unexpected default role {0}", defRole));
			break;
		}
		
		removeOldDefaultRole(roles, toRemove);
		roleMap.keySet().removeAll(toRemove);
		
		Set<Identity> principals = subject.getPrincipals(Identity.class);
		String roleName = defRole.name();
		for (Identity p : principals) {
			// roleType is never null here, because getDefaultRole only returns roles that have an
			// identity type.
			if (roleType.equals(p.getType()))
				addRole(roleName, p, roleMap);
		}
		
		roles.members();
		for (Group g : roleMap.values())
			roles.addMember(g);
		
		return roleMap;
	}
	
	/**
	 * Collects matches first, then removes them after the enumeration, so the group is not
	 * modified while its members are being walked.
	 */
	private void removeOldDefaultRole(Group roles, Set<String> roleNames) {
		Set<Principal> toRemove = new HashSet<Principal>();
		Enumeration<? extends Principal> en = roles.members();
		while (en.hasMoreElements()) {
			Principal r = en.nextElement();
			if (roleNames.contains(r.getName()))
				toRemove.add(r);
		}
		for (Principal r : toRemove)
			roles.removeMember(r);
	}
	
	/**
	 * Returns the Subject's group named by the rolesPrincipal option, creating it and adding it to
	 * the Subject's principals when absent.
	 */
	private Group findOrCreateRoleGroup() {
		LOG.log(Level.DEBUG, "findOrCreateRoleGroup");
		Set<Principal> all = subject.getPrincipals();
		Group roles = null;
		for (Principal p : all) {
			if (((p instanceof Group)) &&
				(_rolesPrincipal.equals(p.getName()))) {
				LOG.log(Level.DEBUG, "populating existing role group");
				roles = (Group) p;
				break;
			}
		}
		
		if (roles == null) {
			LOG.log(Level.DEBUG, "populating new role group");
			roles = new InsertionOrderGroup(_rolesPrincipal);
			all.add(roles);
		}
		
		return roles;
	}

	/**
	 * Adds an individual Role to the Group for that role name, creating the Group if necessary.
	 *
	 * @param name The name of the role to add membership to.
	 * @param identity The principal to add to the role group.
	 * @param roles The map of roles identifiers to role group.
	 */
	private void addRole(String name, Principal identity, Map<String, Group> roles) {
		LOG.log(Level.DEBUG, MessageFormat.format("addRole({0},{1},...)", name, identity.getName()));
	
		Group role = roles.get(name);
		if (role == null) {
			role = new InsertionOrderGroup(name);
			roles.put(name, role);
		}
		role.addMember(identity);
	}

	/**
	 * Guest is used when the user principal is not an Identity or its type has no mapped role.
	 */
	private Role getDefaultRole() {
		LOG.log(Level.DEBUG, "getDefaultRole");
		Principal principal = getUserPrincipal();
		Role role = Role.Guest;
		if (principal instanceof Identity) {
			IdentityType type = ((Identity) principal).getType();
			role = PrincipalHelper.roleForIdentity(type);
			if (role == null) {
				LOG.log(Level.WARN, MessageFormat.format("user principal has type {0} that is not a recognised role", type));
				role = Role.Guest;
			}
		}
			
		LOG.log(Level.DEBUG, MessageFormat.format("Default role is {0}", role));
		return role;
	}
	
	/**
	 * <p>Adds the user Principal of this Subject to the caller principal Group and to the Group of all caller principals,
	 * creating either Group if necessary.</p>
	 * 
	 * @return the user Principal
	 */
	private Principal addUserPrincipal() throws LoginException {
		LOG.log(Level.DEBUG, "addUserPrincipal");
		if (getUserPrincipal() == null)
			throw new LoginException("no user principal has been set for this subject");
		
		Principal principal = getUserPrincipal();

		Set<Principal> all = subject.getPrincipals();
		Group callerPrincipal = null;
		Group allCallerPrincipals = null;
		for (Principal p : all) {
			if (!(p instanceof Group))
				continue;
			if (_userPrincipal.equals(p.getName()))
				callerPrincipal = (Group) p;
			else if (LoginModuleConstants.GRP_ALL_CALLER_PRINCIPALS.equals(p.getName()))
				allCallerPrincipals = (Group) p;
		}
		if (callerPrincipal == null) {
			callerPrincipal = new SingletonGroup(_userPrincipal, principal);
			all.add(callerPrincipal);
		} else if (callerPrincipal instanceof SingletonGroup)
			((SingletonGroup) callerPrincipal).replaceMember(principal);
		else {
			// A caller group that is not a SingletonGroup is added to instead of replaced, so it
			// may hold several users.
			LOG.log(Level.WARN, MessageFormat.format("Group {0} ({1}) is not a SingularGroup", _userPrincipal, callerPrincipal.getClass().getName()));
			callerPrincipal.addMember(principal);
		}
		
		if (allCallerPrincipals == null) {
			allCallerPrincipals = new InsertionOrderGroup(LoginModuleConstants.GRP_ALL_CALLER_PRINCIPALS);
			all.add(allCallerPrincipals);
		}
		allCallerPrincipals.addMember(principal);
	
		return principal;
	}

	/**
	 * <p>If the shared state contains a previously authentication subject, it is used instead of the current one.
	 * The implementation retrieves a group that represents the caller principal for the given subject, from which it extracts the current principal.</p>
	 * 
	 * @param subject the current subject to check for a User Principal
	 * @return A Principal that represents the user of the current subject
	 */
	protected Principal getExistingUserPrincipal(Subject subject) {
		// The Subject stored in shared state takes precedence over the argument.
		if (sharedState.containsKey(SUBJECT))
			subject = (Subject) sharedState.get(SUBJECT);
	
		Group p = (Group) getPrincipal(subject, Group.class, _userPrincipal);
		// The caller is the first member of the caller group. Returns null when the Subject has no
		// such group.
		return (p != null)
			? p.members().nextElement()
			: null;
	}
	
	/**
	 * <p>Returns the named Principal of the given type held by the subject.</p>
	 * 
	 * @param subject The subject representing the caller.
	 * @param type The class of the Principal to be retrieved.
	 * @param name The name of the Principal to be retrieved.
	 * @return the matching Principal, or {@code null} if none is held by the subject.
	 */
	protected static Principal getPrincipal(Subject subject, Class type, String name) {
		// Returns the first match in the Subject's principal set iteration order.
		for (Principal p : subject.getPrincipals()) {
			if (type.isInstance(p) && p.getName().equals(name))
				return p;
		}
		return null;
	}
	
	/**
	 * requireRole is matched against role-group names, which include the default role.
	 * requireIdentity is matched against Identity principal names. Either mismatch fails the
	 * commit with a LoginException.
	 */
	protected void validate(Subject subject, Map roles) throws LoginException {
		String requiredRole = getOption(REQUIRED_ROLE_OPTION, null);
		if ((requiredRole != null) && !roles.containsKey(requiredRole)) {
			if (LOG.isDebugEnabled())
				LOG.log(Level.DEBUG, MessageFormat.format("Authenticated roles do not include {0}", requiredRole));
			throw new LoginException("Authenticated subject does not contain required role");
		}
		
		String requiredIdentity = getOption(REQUIRED_IDENTITY_OPTION, null);
		if ((requiredIdentity != null) && (getPrincipal(subject, Identity.class, requiredIdentity) == null)) {
			if (LOG.isDebugEnabled())
				LOG.log(Level.DEBUG, MessageFormat.format("Authenticated identities do not include {0}", requiredIdentity));
			throw new LoginException("Authenticated subject does not contain required identity");
		}
	}
	
	@Override
	protected void clean() {}
}
