/*
 * Makes the SignIn named by the request's "name" parameter the subject's active one, fires an
 * identities-changed notification and routes to the "view" outcome. init supplies the
 * TargetFactory and listener helper, and getInstance returns this shared instance, so handle
 * relies on init having run first.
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
import com.bridatro.authentication.servlet.AuthenticationListenerHelper;
import com.bridatro.user.AuthenticatedSubject;

import javax.servlet.ServletContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SwitchMainIdentityHandler implements Handler {

	private static final Logger LOG = Logger
			.getLogger(SwitchMainIdentityHandler.class);

	private TargetFactory tf = null;

	private AuthenticationListenerHelper listenerHelper = null;

	/**
	 * @see com.ingenta.servlet.Handler#init(com.ingenta.servlet.ApplicationConfig)
	 */
	public void init(ApplicationConfig config) throws HandlerRuntimeException {
		ServletContext context = config.getServletContext();
		this.tf = TargetFactory.getInstance(context);
		this.listenerHelper = new AuthenticationListenerHelper(context);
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
		
		// No default is applied here, so a missing parameter reaches setActiveSignIn as null.
		String switchTo = request.getParameter("name");

		AuthenticatedSubject subject = AuthenticatedSubject
				.getAuthenticatedSubject(request.getSession());
		// The switch happens before the notification, so listeners see the subject with its new
		// active SignIn.
		subject.setActiveSignIn(switchTo);

		// generate notification event
		this.listenerHelper.fireIdentitiesChanged(request, subject);

		// Always routes to "view" with no extra parameters, whatever SignIn was chosen.
		return this.tf.getTarget(request, null, "view");
	}

}
