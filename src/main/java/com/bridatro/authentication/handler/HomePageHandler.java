/*
 * Picks the home-page outcome for the subject stored in the session, based on its highest-priority
 * role, and passes it to the inherited getTarget. Four roles map to fixed outcome names, and any
 * other subject falls back to "view".
 */
package com.bridatro.authentication.handler;

import com.ingenta.servlet.HandlerException;
import com.ingenta.servlet.HandlerRequest;
import com.ingenta.servlet.HandlerResponse;
import com.ingenta.servlet.SimpleHandler;
import com.ingenta.servlet.Target;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Role;

import java.text.MessageFormat;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class HomePageHandler extends SimpleHandler {
	
	private static final Logger LOG = Logger.getLogger(HomePageHandler.class);
	private static final String PARAMETER_SIGNOUT_URL = "home";
	
	private static final String ADMIN = "administrator";
	private static final String PUBLISHER = "publisher";
	private static final String SUBSCRIPTION_AGENT = "subscriptionAgent";
	private static final String FULFILLMENT_AGENT = "fulfillmentAgent";
	
	public Target handle(HandlerRequest request, HandlerResponse response)
			throws HandlerException {
		LOG.log(Level.DEBUG, "handle");
		
		AuthenticatedSubject subject = AuthenticatedSubject.getAuthenticatedSubject(request.getSession());		
		// The outcome string is resolved into a Target by the inherited getTarget, together with
		// this request.
		return getTarget(request, getHomePageOutcome(subject));
	}

	protected String getViewId(HandlerRequest request) {
		return "home.home";
	}
	
	/**
	 * Roles are tested in a fixed order, so the first match wins. A subject that is both
	 * Administrator and Publisher gets "administrator". A subject with none of the four roles
	 * keeps "view".
	 */
	private String getHomePageOutcome(AuthenticatedSubject subject) {
		String outcome = "view";
		if (subject.isUserInRole(Role.Administrator)) {
			outcome = ADMIN;
		} else if (subject.isUserInRole(Role.Publisher)) {
			outcome = PUBLISHER;
		} else if (subject.isUserInRole(Role.SubscriptionAgent)) {
			outcome = SUBSCRIPTION_AGENT;
		} else if (subject.isUserInRole(Role.FulfilmentAgent)) {
			outcome = FULFILLMENT_AGENT;
		}
		
		LOG.log(Level.DEBUG, MessageFormat.format("selecting outcome {0}", outcome));
		
		return outcome;
	}
}
