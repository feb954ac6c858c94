package com.bridatro.authentication.login.user;

import com.bridatro.accesscontrol.jaas.ApplicationContextCallback;
import com.bridatro.authentication.login.LoginModuleConstants;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Identity;
import com.bridatro.user.IdentityType;
import com.bridatro.user.Role;
import com.bridatro.user.SignIn;

import java.io.IOException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.LanguageCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>Default implementation of an {@link AuthenticatedSubject}.  This class
 * supports the representation of an authenticated subject as defined by
 * JAAS Login Services.</p>
 * 
 * <p>When a sign in does not belong to a non-guest {@link Identity}, the
 * {@link Locale} supplied through a {@link LanguageCallback} is used as the
 * default Locale for this Subject.</p>
 * 
 * 
 * @instantiation See {@link AuthenticatedSubject}
 * 
 * @compositional-structure 0..1 [0] {@link Locale}
 *
 */
public class DefaultAuthenticatedSubject extends AuthenticatedSubject
{
	// LOG is a private static final Logger that is initialised with the fully qualified class
	// name for the current instance.  This variable is used by the class to issue logging calls.
	private static final Logger LOG =
		Logger.getLogger(DefaultAuthenticatedSubject.class);
	
	/**
	 * Answers only ApplicationContextCallback and silently ignores every other callback, so a
	 * LanguageCallback sent through it keeps a null Locale. It runs without an enclosing instance,
	 * so getApplicationContext() is resolved statically.
	 */
	private static final CallbackHandler NOP_CALLBACK_HANDLER =
		new CallbackHandler()
			{
				@Override
				public void handle(Callback[] callbacks) {
					for (Callback cb : callbacks) {
						if (cb instanceof ApplicationContextCallback) {
							((ApplicationContextCallback)cb).setApplicationContext(getApplicationContext());
						}
					}
				}
			};
			

	/**
	 * Stays null until a login sets it. A later login whose handler supplies no Locale keeps the
	 * earlier value instead of resetting it.
	 */
	private Locale defaultLoc = null;
	
	/**
	 * <p>Construct a new, empty DefaultAuthenticatedSubject.</p>
	 */
	public DefaultAuthenticatedSubject()
	{ }
	
	/**
	 * <p>Construct a new DefaultAuthenticatedSubject from the provided
	 * Subject.</p>
	 * 
	 * @param subject the base Subject for the constructed object.
	 */
	public DefaultAuthenticatedSubject(Subject subject)
	{
		super(subject);
	}

	/**
	 * <p>Get the User Principal from the supplied {@link Subject}.
	 * This method looks for a Group named "CallerPrincipal".  If present
	 * it returns the single value for that group.</p>
	 * 
	 * @param subject the Subject to search.
	 * 
	 * @return the User Principal from the supplied Subject.
	 * The method returns null if the User has not yet authenticated.
	 */
	protected Principal getUserPrincipal(Subject subject)
	{
		Principal user = null;
		@SuppressWarnings("unchecked")
		Group grp = findGroup(subject.getPrincipals(), LoginModuleConstants.GRP_CALLER_PRINCIPAL, Group.class);
		if (grp != null) {
			@SuppressWarnings("unchecked")
			Enumeration<? extends Principal> en = grp.members();
			// Takes the first member without checking, so the group must hold at least one. A
			// second member is rejected.
			user = en.nextElement();
			if (en.hasMoreElements()) {
				throw new IllegalStateException("CallerPrincipal should not be multi-valued");
			}
		}
		return user;
	}
	
	/**
	 * <p>Get a Map containing the Roles for the active Principal.</p>
	 * 
	 * @param subject the subject to retrieve the roles from.
	 * 
	 * @return a Map of {@link Role Roles} to a Set of the
	 * {@link Principal Principals} playing those Roles.
	 */
	protected Map<Role, Set<Principal>> getRoles(Subject subject)
	{
		LOG.log(Level.DEBUG, "getRoles");
		Map<Role, Set<Principal>> roles = new HashMap<Role, Set<Principal>>();
		@SuppressWarnings("unchecked")
		Group grp = findGroup(subject.getPrincipals(), LoginModuleConstants.GRP_ROLES, Group.class);
		if (grp != null) {
			@SuppressWarnings("unchecked")
			Enumeration<? extends Principal> en = grp.members();
			while (en.hasMoreElements()) {
				Set<Principal> principals;
				Principal rolePrincipal = en.nextElement();
				String roleName = rolePrincipal.getName();
				try {
					// Throws IllegalArgumentException unless the name exactly matches a Role
					// constant; such roles are skipped with a warning. If two roles share a name,
					// the later member set replaces the earlier one.
					Role role = Role.valueOf(roleName);
					// Only Group principals carry members. A plain Principal with a valid role
					// name is logged and left out of the map.
					if (rolePrincipal instanceof Group) {
						principals = getRoleMembers((Group)rolePrincipal);
						roles.put(role, principals);
					} else {
						LOG.log(Level.WARN,
							MessageFormat.format("Subject contained a role {0} that was not a group.", roleName));
					}
				} catch (IllegalArgumentException e) {
					LOG.log(Level.WARN,
						MessageFormat.format("Subject contained a role {0} that is not recognised.", roleName));
				}
			}
		}
		return roles;
	}
	
	private Set<Principal> getRoleMembers(Group role)
	{
		Set<Principal> principals = new HashSet<Principal>();
		@SuppressWarnings("unchecked")
		Enumeration<? extends Principal> en = role.members();
		while (en.hasMoreElements()) {
			principals.add(en.nextElement());
		}
		return principals;
	}

	/**
	 * <p>Log in a SignIn using the supplied LoginConfiguration and
	 * CallbackHandler.</p>
	 * 
	 * <p>If the signed-in user is not a non-guest {@link Identity}, this
	 * implementation records the Locale obtained from the CallbackHandler
	 * as the default Locale.</p>
	 * 
	 * <p>See the {@link SignIn} class for more information.</p>
	 * 
	 * @param configuration the LoginConfiguration configuration name.
	 * @param cbHandler the CallbackHandler to be used by the
	 * Configuration.
	 * 
	 * @return the created SignIn object if the login attempt was successful.
	 * 
	 * @throws javax.security.auth.login.LoginException if the login failed
	 * or some other error occurred.
	 * 
	 * @see SignIn
	 * @see AuthenticatedSubject
	 */
	@Override
	public SignIn login(String configuration, CallbackHandler cbHandler) throws LoginException
	{
		LOG.log(Level.DEBUG, MessageFormat.format("login({0},{1})", configuration, cbHandler));

		LoginContext lc = createLoginContext(configuration, cbHandler);
		// Throws LoginException on failure, before any sign-in or locale is changed.
		lc.login();

		// get SignIn object
		// - either login added a new SignIn object to the Subject or
		// login updated an existing SignIn object.
		refresh();
		
		SignIn signIn = getActiveSignIn();

		if (signIn != null) {
			// Kept so that logout can call LoginContext.logout() later. A sign-in without it is
			// simply removed on logout.
			signIn.setLoginContext(lc);
			String identityId = null;
			final Principal p = getUserPrincipal();
			if (p instanceof Identity) {
				Identity i = (Identity)p;
				if (i.getType() != IdentityType.GUEST) {
					identityId = i.getId();
				}
			}
			// Also true for guests, for principals that are not an Identity, and for an Identity
			// whose id is null.
			if (identityId == null) {
				setDefaultLocaleFromRequest(cbHandler);
			}
		}
		
		// Null when login succeeded but no sign-in is active; the locale is then left as it was.
		return signIn;
	}
	
	/**
	 * <p>Get the default {@link Locale} for the current session.</p>
	 * 
	 * <p>This implementation returns the default Locale determined at login.</p>
	 * 
	 * @return the default Locale for the current session.
	 */
	protected Locale getDefaultLocale()
	{
		return defaultLoc;
	}
	
	/**
	 * <p>Make the corresponding {@link SignIn} Active.</p>
	 * 
	 * <p>This implementation replaces the CallerPrincipal with the user of the
	 * SignIn and moves that user to the end of the AllCallerPrincipals group.</p>
	 * 
	 * @param signInId the ID for the SignIn to Activate.
	 */
	@Override
	public void setActiveSignIn(String signInId)
	{
		if (LOG.isDebugEnabled()) {
			LOG.log(Level.DEBUG, MessageFormat.format("setActiveSignIn({0})", signInId));
		}
		
		// check that there is a signin with the specified id
		SignIn active = getSignIn(signInId);
		if (active == null) {
			// Thrown before either group is touched, so a bad id leaves the subject unchanged.
			throw new IllegalArgumentException("No such sign in to make active");
		}
		
		Principal user = active.getUserPrincipal();
		if (LOG.isDebugEnabled()) {
			LOG.log(Level.DEBUG, MessageFormat.format("switching to user {0}", user.getName()));
		}
		
		// update CallerPrincipal
		SingletonGroup grp = findGroup(getPrincipals(), LoginModuleConstants.GRP_CALLER_PRINCIPAL, SingletonGroup.class);
		if (grp == null) {
			LOG.log(Level.WARN, "can't replace CallerPrincipal");
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.log(Level.DEBUG, 
					MessageFormat.format("replacing CallerPrincipal {0} with {1}",
						grp.getMember().getName(), user.getName()));
			}
			grp.replaceMember(user);
		}
		
		// update AllCallerPrincipals such that the new CallerPrincipal is last
		InsertionOrderGroup all = findGroup(getPrincipals(), LoginModuleConstants.GRP_ALL_CALLER_PRINCIPALS, InsertionOrderGroup.class);
		if (all != null) {
			LOG.log(Level.DEBUG, "moving CallerPrincipal to end of list of all CallerPrincipals");
			// addMember ignores a principal already present, so removing it first is what moves
			// the user to the end. Removing an absent user is harmless.
			all.removeMember(user);
			all.addMember(user);
		}
		
		// Runs after both groups are updated, so the refreshed view sees the new CallerPrincipal.
		refresh();
	}
	
	/**
	 * <p>Log out the specified {@link SignIn}.</p>
	 * 
	 * @param signInId the ID of the SignIn to logout.
	 */
	@Override
	public void logout(String signInId)
	{
		LOG.log(Level.DEBUG, MessageFormat.format("logout({0})", signInId));
		logout(signInId, NOP_CALLBACK_HANDLER);
	}
	
	/**
	 * <p>Log out the specified {@link SignIn} using the specified {@link CallbackHandler}.</p>
	 * 
	 * <p>If no sign in remains active, or a guest was signed out, this implementation
	 * performs a guest sign in using the supplied CallbackHandler.</p>
	 * 
	 * @param signInId the ID of the SignIn to logout.
	 * @param cbHandler the CallbackHandler to use for the logout process.
	 */
	@Override
	public void logout(String signInId, CallbackHandler cbHandler)
	{
		LOG.log(Level.DEBUG, MessageFormat.format("logout({0})", signInId, cbHandler));
		SignIn signIn = getSignIn(signInId);
		boolean guestSignOut = false;
		if (null != signIn) {
			Principal p = signIn.getUserPrincipal();
			if (p instanceof Identity) {
				Identity i = (Identity)p;
				// Captured before logout, because the sign-in may be gone once refresh runs.
				guestSignOut = (i.getType() == IdentityType.GUEST);
			}
			LoginContext lctx = signIn.getLoginContext();
			if (null == lctx) {
				LOG.log(Level.WARN, "trying to log out of a signIn that is missing its LoginContext");
				removeSignIn(signIn);
			} else {
				try {
					// Failures are swallowed, so the refresh and any guest login below still run.
					signIn.getLoginContext().logout();
				} catch (LoginException e) {
					// don't log
				}
			}
		}
		
		refresh();

		// perform a guest login if necessary
		if (getUserPrincipal() == null || guestSignOut) {
			LOG.log(Level.INFO, "no active sign-in");
			String guest = getGuestConfig();
			if (guest != null) {
				LOG.log(Level.DEBUG, "perform guest sign-in");
				// the guest signed in afresh does not displace a user who stays active
				SignIn active = getActiveSignIn();
				try {
					login(guest, cbHandler);
					if (active != null) setActiveSignIn(active.getId());
				} catch (LoginException e) {
					// Logged, not rethrown, so logout never reports a failed guest login.
					LOG.log(Level.ERROR, "guest sign-in failed!", e);
				}
			}
		}
	}
	
	private void setDefaultLocaleFromRequest(CallbackHandler cbHandler)
	{
		LanguageCallback lcb = new LanguageCallback();
		try {
			// Either exception leaves the Locale null, which ends in Locale.getDefault() below.
			cbHandler.handle(new Callback[] {lcb});
		} catch (UnsupportedCallbackException e) {
		} catch (IOException e) {
		}
		Locale loc = lcb.getLocale();
		if (loc != null) {
			String country = loc.getCountry();
			// A language-only Locale such as "fr" gets a country from the available locales.
			if (country == null || country.isEmpty()) {
				// derive a Locale with a Country
				String language = loc.getLanguage();
				defaultLoc = getCountryLocale( language);
			} else {
				defaultLoc = loc;
			}
		}

		// Also covers getCountryLocale finding no match for the language.
		if (defaultLoc == null) {
			LOG.log(Level.WARN, "unable to determine locale - using default");
			defaultLoc = Locale.getDefault();
		}
	}

	/**
	 * Locales without a variant win over those with one. Among equals, the first in
	 * getAvailableLocales order is taken, and that order depends on the runtime. Returns null when
	 * no locale with a country matches the language.
	 */
	private Locale getCountryLocale(String language)
	{
		Locale loc = null;
		List<Locale> countryLocales = new ArrayList<Locale>(); // locale without variant
		List<Locale> variantLocales = new ArrayList<Locale>(); // locale with variant
		for (Locale l : Locale.getAvailableLocales()) {
			String lang = l.getLanguage();
			String country = l.getCountry();
			if (lang.equals(language) && country != null && !country.isEmpty()) {
				String variant = l.getVariant();
				if (variant == null || variant.isEmpty()) {
					countryLocales.add(l);
				} else {
					variantLocales.add(l);
				}
			}
		}
		if (countryLocales.isEmpty()) {
			loc = selectLocale(variantLocales);
		} else {
			loc = selectLocale(countryLocales);
		}
		return loc;
	}

	private Locale selectLocale(Collection<Locale> locales)
	{
		Locale loc = null;
		if (locales.isEmpty()) {
			LOG.log(Level.WARN, "no locales available");
		} else {
			// The first in iteration order, with the alternatives logged.
			loc = locales.iterator().next();
			if (locales.size() > 1) {
				LOG.log(Level.WARN, MessageFormat.format("selected {0} from possible locales: {1}", loc, locales));
			}
		}
		return loc;
	}
}
