/*
 * Signs the session's subject out of one named SignIn or out of all of them, then notifies
 * listeners and routes to the "logout" outcome. init must run before handle, because it creates
 * the TargetFactory and the listener helper that handle uses. getInstance returns this same
 * object, so every request shares one instance and these two fields.
 */
package com.bridatro.authentication.handler;

import com.ingenta.servlet.ApplicationConfig;
import com.ingenta.servlet.Handler;
import com.ingenta.servlet.HandlerException;
import com.ingenta.servlet.HandlerRequest;
import com.ingenta.servlet.HandlerResponse;
import com.ingenta.servlet.HandlerRuntimeException;
import com.ingenta.servlet.Target;
import com.ingenta.servlet.TargetFactory;
import com.bridatro.authentication.login.callback.LoginCallbackHandler;
import com.bridatro.authentication.servlet.AuthenticationListenerHelper;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.SignIn;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.ServletContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SignOutHandler implements Handler {

	private static final Logger LOG = Logger.getLogger(SignOutHandler.class);

	private TargetFactory tf = null;

	private AuthenticationListenerHelper listenerHelper = null;

	/**
	 * @see com.ingenta.servlet.Handler#init(com.ingenta.servlet.ApplicationConfig)
	 */
	public void init(ApplicationConfig config) throws HandlerRuntimeException {
		ServletContext sctx = config.getServletContext();
		this.tf = TargetFactory.getInstance(sctx);
		this.listenerHelper = new AuthenticationListenerHelper(sctx);
	}

	/**
	 * @see com.ingenta.servlet.Handler#dispose()
	 */
	public void dispose() {
		// no-op
	}

	/**
	 * @see com.ingenta.servlet.Handler#getInstance()
	 */
	public Handler getInstance() {
		return this;
	}

	public Target handle(HandlerRequest request, HandlerResponse response)
			throws HandlerException, HandlerRuntimeException {
		LOG.log(Level.DEBUG, "handle");

		// The "name" parameter holds the id of a single SignIn to end; if it is absent, every
		// SignIn is ended.
		String signOut = request.getParameter("name");

		AuthenticatedSubject subject = AuthenticatedSubject
				.getAuthenticatedSubject(request.getSession());

		CallbackHandler loginCallbackHandler = new LoginCallbackHandler(
				request, response);
		// Either branch is followed by exactly one loggedOut notification, whether one SignIn or
		// many were ended.
		if (signOut == null) {
			// log out all
			for (SignIn s : subject.getSignIns()) {
				// Each SignIn is logged out by its own id, and all of them use the one callback
				// handler built from this request and response.
				subject.logout(s.getId(), loginCallbackHandler);
			}
		} else {
			// log out named SignIn
			subject.logout(signOut, loginCallbackHandler);
		}

		// generate notification event
		listenerHelper.fireLoggedOut(request, subject);

		// The "logout" outcome is chosen whichever branch ran.
		return tf.getTarget(request, null, "logout");
	}
}
