/*
 * Replaces one identity principal in the current user's authenticated subject with a newly built
 * principal for another identity. switchLogin searches the subject's sign-ins for the Identity
 * principal whose id matches the old identity. It builds the replacement from the given login, its
 * roles and the target identity. A callback handler carrying that replacement then drives a JAAS
 * login under a fixed configuration, after which the old sign-in is logged out by its id. If no
 * matching principal is found, only a warning is logged and the subject is left as it was.
 */
package com.bridatro.regactivation.handler;

import com.ingenta.acs.core.values.ACSIdentity;
import com.ingenta.acs.core.values.ACSLogin;
import com.bridatro.authentication.acs.PrincipalFactory;
import com.bridatro.authentication.login.callback.SignInCallbackHandler;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Identity;
import com.bridatro.user.SignIn;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Helper class used for creating a new JAAS login for a master identity.
 */
public class LoginSwitchHelper {
	/**
	 * Name of the login configuration passed to AuthenticatedSubject.login for the switched
	 * sign-in.
	 */
	private static final String JAAS_CONFIG = "post-auth-registration";
	private static Logger log = Logger.getLogger(LoginSwitchHelper.class);

	@SuppressWarnings("unchecked")
	public void switchLogin(Identity switchFromId,
			AuthenticatedSubject currentUser, ACSIdentity switchToId,
			ACSLogin login) throws LoginException {
		if (log.isDebugEnabled()) {
			log.log(Level.DEBUG, MessageFormat.format(
					"switchLogin(switchFromId {0}, switchToId {1})",
					switchFromId, switchToId));
		}
		// Find the sign-in holding the old identity
		String identityId = switchFromId.getId();
		SignIn signIn = null;
		Principal toUpdate = null;
		// The inner break only leaves the principal loop, so the signIn check below ends the outer
		// loop too; if several sign-ins hold the same id, only the first is switched.
		for (SignIn currentUserSignIn : currentUser.getSignIns()) {
			for (Principal principal : currentUserSignIn.getPrincipals()) {
				if (principal instanceof Identity) {
					if (identityId.equals(((Identity) principal).getId())) {
						signIn = currentUserSignIn;
						toUpdate = principal;
						break;
					}
				}
			}
			if (signIn != null) {
				break;
			}
		}

		// toUpdate and signIn are always set together, so in the else branch signIn is never null.
		if (toUpdate == null) {
			log.log(Level.WARN, "could not find a Principal to update");
		} else {
			// Load new identity and log in
			Principal updated = PrincipalFactory.buildIdentity(login,
					PrincipalFactory.getRoles(login), switchToId);
			// The callback handler receives exactly one replacement (old principal to new) and an
			// empty set of additions.
			Map<Principal, Principal> replacements = new HashMap<Principal, Principal>();
			Set<Principal> additions = new HashSet<Principal>();
			replacements.put(toUpdate, updated);
			CallbackHandler cbHandler = new SignInCallbackHandler(signIn,
					replacements, additions);
			log.log(Level.DEBUG, MessageFormat.format(
					"signing in with JAAS config {0}", JAAS_CONFIG));
			// The old sign-in is logged out only after this login returns; if login throws
			// LoginException, the method exits and the old sign-in stays in place.
			currentUser.login(JAAS_CONFIG, cbHandler);
			String signInName = signIn.getId();
			log.log(Level.DEBUG, MessageFormat.format(
					"logout of obsolete sign-in {0}", signInName));
			currentUser.logout(signInName);
		}
	}

}
