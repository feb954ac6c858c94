/*
 * Tracks which login modules use each principal of a Subject and tidies the Subject's groups when
 * principals go away. Static lookups tie identity types to roles and roles to principal classes.
 * Each instance belongs to one LoginModule and Subject, and all instances on the same Subject
 * share one principal-to-modules map kept in its private credentials. A principal counts as
 * removable only once no module still uses it. cleanGroups then strips removed principals from
 * role groups, picks a new caller principal from the sign-in sequence and rebuilds a default role
 * group if none are left.
 */
package com.bridatro.authentication.login;

import com.bridatro.authentication.login.user.InsertionOrderGroup;
import com.bridatro.authentication.login.user.SingletonGroup;
import com.bridatro.user.Guest;
import com.bridatro.user.Identity;
import com.bridatro.user.IdentityType;
import com.bridatro.user.Institution;
import com.bridatro.user.Person;
import com.bridatro.user.Role;
import com.bridatro.user.SignIn;

import java.security.Principal;
import com.bridatro.authentication.login.user.Group;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.spi.LoginModule;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

class PrincipalHelper {
	
	private static final Logger LOG = Logger.getLogger(PrincipalHelper.class);
	
	/**
	 * One-to-one and unmodifiable; typeForRole inverts it by scanning, so each role value must
	 * appear at most once.
	 */
	private static final Map<IdentityType, Role> IDENTITY_TYPES_TO_ROLES;
	
	private static final Map<Role, Class<? extends Principal>> ROLES_TO_PRINCIPAL_CLASSES;
	
	static {
		Map<IdentityType, Role> m = new HashMap<IdentityType, Role>();
		m.put(IdentityType.GUEST, Role.Guest);
		m.put(IdentityType.INSTITUTION, Role.Institutional);
		m.put(IdentityType.PERSON, Role.Personal);
		IDENTITY_TYPES_TO_ROLES = Collections.unmodifiableMap(m);
		
		Map<Role, Class<? extends Principal>> p = new HashMap<Role, Class<? extends Principal>>();
		p.put(Role.Guest, Guest.class);
		p.put(Role.Institutional, Institution.class);
		p.put(Role.Personal, Person.class);
		ROLES_TO_PRINCIPAL_CLASSES = Collections.unmodifiableMap(p);
	}
	
	public static Role roleForIdentity(IdentityType t) {
		return IDENTITY_TYPES_TO_ROLES.get(t);
	}
	
	/**
	 * Linear reverse lookup that returns null for roles with no identity type, such as
	 * Role.Administrator; r must not be null because r.equals is called.
	 */
	public static IdentityType typeForRole(Role r) {
		for (Map.Entry<IdentityType, Role> en : IDENTITY_TYPES_TO_ROLES.entrySet()) {
			if (r.equals(en.getValue()))
				return en.getKey();
		}
		return null;
	}
	
	public static Class<? extends Principal> classForRole(Role r) {
		return ROLES_TO_PRINCIPAL_CLASSES.get(r);
	}
	
	private LoginModule lm = null;
	private Subject subj = null;
	
	/**
	 * The map is shared by every PrincipalHelper built on the same Subject, so usage recorded by
	 * one module is visible to the others.
	 */
	private Map<Principal, Set<LoginModule>> xref = null;
	
	PrincipalHelper(LoginModule module, Subject subject) {
		LOG.log(Level.DEBUG, "<ctor>");
		lm = module;
		subj = subject;
		
		// Locking the subject stops two modules initialised at the same time from each adding a
		// mapper; the first creates it and later ones reuse its map.
		synchronized (subject) {
			Set<PrincipalToLoginModuleMapper> xrefs = subject.getPrivateCredentials(PrincipalToLoginModuleMapper.class);
			if (xrefs.isEmpty()) {
				LOG.log(Level.DEBUG, "adding new PrincipalToLoginModuleMapper to subject credentials");
				PrincipalToLoginModuleMapper mapper = new PrincipalToLoginModuleMapper();
				subject.getPrivateCredentials().add(mapper);
				xref = mapper.map;
			} else
				xref = xrefs.iterator().next().map;
			
		}
	}
	
	/**
	 * Marks this module as a user of each principal; a repeat call adds nothing because usage is a
	 * set.
	 */
	void addPrincipalUsage(Set<Principal> principals) {
		LOG.log(Level.DEBUG, "addPrincipalUsage(...)");
		for (Principal p : principals) {
			Set<LoginModule> usage = xref.get(p);
			if (usage == null) {
				usage = new HashSet<LoginModule>();
				xref.put(p, usage);
			}
			usage.add(lm);
		}
	}
	
	/**
	 * Returns the sign-in held by another AbstractLoginModule whose user principal equals user, or
	 * null if the principal is untracked or no other module matches.
	 */
	SignIn getPreviousSignIn(LoginModule caller, Principal user) {
		if (LOG.isDebugEnabled())
			LOG.log(Level.DEBUG, MessageFormat.format("getPreviousSignIn({0})", user == null ? null : user.getName()));
			
		Set<LoginModule> usage = xref.get(user);
		if (usage == null) {
			LOG.log(Level.DEBUG, "Principal not found in usage - returning null");
			return null;
		}
		
		SignIn signIn = null;
		for (LoginModule lm : usage) {
			if (lm == caller)
				continue;
			// Only AbstractLoginModule exposes a user principal and signIn, so other module types
			// are skipped.
			if (!(lm instanceof AbstractLoginModule))
				continue;
		
			AbstractLoginModule mod = (AbstractLoginModule) lm;
			if (!user.equals(mod.getUserPrincipal()))
				continue;
			
			signIn = mod.signIn;
			if (LOG.isDebugEnabled())
				LOG.log(Level.DEBUG, MessageFormat.format("previous sign-in = {0}", signIn.getId()));
			
			// The first match wins; HashSet order is unspecified, so which module is chosen among
			// several is not fixed.
			break;
 		}
		return signIn;
	}
	
	/**
	 * Returns the principals that may be taken off the Subject: those never tracked and those this
	 * module was the last user of. Example: a principal used by modules A and B is kept when A
	 * calls this, and returned when B calls it later.
	 */
	Set<Principal> removePrincipalUsage(Set<Principal> principals) {
		LOG.log(Level.DEBUG, "removePrincipalUsage(...)");
		Set<Principal> toRemove = new HashSet<Principal>();
		for (Principal p : principals) {
			Set<LoginModule> usage = xref.get(p);
			if (usage == null) { // principal not found
				if (LOG.isDebugEnabled())
					LOG.log(Level.DEBUG, MessageFormat.format("remove {0} (does not exist in map)", p.getName()));
				toRemove.add(p);
				continue;
			}
			
			usage.remove(lm);
			if (usage.isEmpty()) {
				if (LOG.isDebugEnabled())
					LOG.log(Level.DEBUG, MessageFormat.format("remove {0} (no further references in map)", p.getName()));
				
				toRemove.add(p);
				xref.remove(p);
			} else {
				if (LOG.isDebugEnabled())
					LOG.log(Level.DEBUG, MessageFormat.format("cannot remove {0} as it is still referenced by other LoginModules", p.getName()));
			}
		}
		return toRemove;
	}
	
	void cleanGroups(Map sharedState, Set<Principal> principals) {
		LOG.log(Level.DEBUG, "cleanGroups");
		
		if (principals == null || principals.isEmpty()) {
			LOG.log(Level.DEBUG, "null or empty set - nothing to do");
			return;
		}
	
		// The user principal being logged out is read from shared state and is removed from the
		// caller and sign-in-sequence groups.
		Principal user = (Principal) sharedState.get(LoginModuleConstants.SHARED_USER_PRINCIPAL);
		if (LOG.isDebugEnabled())
			LOG.log(Level.DEBUG, MessageFormat.format("CallerPrincipal to remove: {0}", user));
			
		Set<Group> groups = this.subj.getPrincipals(Group.class);
		SingletonGroup callerPrincipal = null;
		boolean changeCallerPrincipal = false;
		InsertionOrderGroup signInSequence = null;
		Group roles = null;
		for (Group g : groups) {
			if (LoginModuleConstants.GRP_CALLER_PRINCIPAL.equals(g.getName())) {
				callerPrincipal = (SingletonGroup) g;
				changeCallerPrincipal = g.isMember(user);
			} else if (LoginModuleConstants.GRP_ROLES.equals(g.getName())) {
				roles = g;
				cleanRoles(roles, principals);
			} else if (LoginModuleConstants.GRP_ALL_CALLER_PRINCIPALS.equals(g.getName())) {
				signInSequence = (InsertionOrderGroup) g;
				signInSequence.removeMember(user);
			}
		}
		
		// This runs after the loop so the user has already left the sign-in sequence; the new
		// caller is then the latest remaining sign-in. It needs the all-caller-principals group to
		// be present alongside the caller group.
		if (changeCallerPrincipal)
			changeCallerPrincipal(callerPrincipal, signInSequence.getMembersInSequence());
		
		// If cleaning emptied every role group, a default role is rebuilt from the caller
		// principal just chosen.
		if (roles != null && !roles.members().hasMoreElements())
			assignNewDefaultRole(callerPrincipal, roles);
	}
	
	/**
	 * Empty role subgroups are collected and removed only after the enumeration ends, so the roles
	 * group is not changed while it is being enumerated.
	 */
	private void cleanRoles(Group roles, Set<Principal> principals) {
		LOG.log(Level.DEBUG, "cleanRoles");
		Enumeration<? extends Principal> en = roles.members();
		List<Principal> toRemove = new ArrayList<Principal>();
		while (en.hasMoreElements()) {
			Principal role = en.nextElement();
			if (role instanceof Group) {
				Group roleGroup = (Group) role;
				for (Principal p : principals) {
					roleGroup.removeMember(p);
				}
				if (!roleGroup.members().hasMoreElements())
					toRemove.add(role);
			}
		}
		for (Principal empty : toRemove) {
			if (LOG.isDebugEnabled())
				LOG.log(Level.DEBUG, MessageFormat.format("remove empty role group {0}", empty.getName()));
			
			roles.removeMember(empty);
		}
	}
	
	private void changeCallerPrincipal(SingletonGroup callerPrincipal, List<Principal> signInSequence) {
		LOG.log(Level.DEBUG, "Changing CallerPrincipal");
		// An empty sequence leaves last as null, and the caller group is then set to null.
		Principal last = null;
		if (!signInSequence.isEmpty())
			last = signInSequence.get(signInSequence.size() - 1);
		
		if (LOG.isDebugEnabled())
			LOG.log(Level.DEBUG, MessageFormat.format("New Caller Principal: {0}", last));
		
		callerPrincipal.replaceMember(last);
	}
	
	private void assignNewDefaultRole(Group callerPrincipal, Group roles) {
		LOG.log(Level.DEBUG, "assignNewDefaultRole");
	
		// A null first member means the caller group has no principal, so no role is assigned.
		Principal user = callerPrincipal.members().nextElement();
		if (user == null) {
			LOG.log(Level.DEBUG, "no callerPrincipal - not setting a default role");
			return;
		}
		
		// Guest is the fallback for non-Identity principals and unmapped types. Example: a PERSON
		// identity gives Personal, so a Personal group is filled with every PERSON identity on the
		// subject.
		Role role = Role.Guest;
		if (user instanceof Identity) {
			IdentityType type = ((Identity) user).getType();
			role = PrincipalHelper.roleForIdentity(type);
			if (role == null) {
				LOG.log(Level.WARN, MessageFormat.format("user principal has type {0} that is not a recognised role", type));
				role = Role.Guest;
			}
		}
		
		if (LOG.isDebugEnabled())
			LOG.log(Level.DEBUG, MessageFormat.format("creating new role group {0}", role.name()));
		
		IdentityType roleType = PrincipalHelper.typeForRole(role);
		if (roleType != null) {
			Group roleGroup = new InsertionOrderGroup(role.name());
			Set<Identity> members = subj.getPrincipals(Identity.class);
			for (Identity p : members) {
				if (roleType.equals(p.getType()))
					roleGroup.addMember(p);
			}
			roles.addMember(roleGroup);
		}
	}
}
