/*
 * Ends sign-ins of the injected AuthenticatedSubject: only the one named through setName, or every
 * sign-in the subject holds when no name was given. After logging them out it notifies
 * authentication listeners and always returns "logout". The action is also the CallbackHandler
 * passed to logout, answering only ApplicationContextCallback with the injected Spring context.
 * getSignIns, getRequest and getAuthenticatedSubject are protected, so a subclass can override or
 * call them.
 */
package com.bridatro.accesscontrol.web.action;

import com.bridatro.accesscontrol.jaas.ApplicationContextCallback;
import com.bridatro.authentication.servlet.AuthenticationListenerHelper;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.SignIn;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Action to allow a user to sign-out from the application.
 */
public class SignOutAction implements ApplicationContextAware,
		ServletRequestAware, CallbackHandler {

	/**
	 * Uses the runtime class, so a subclass logs under its own name.
	 */
	protected final Logger LOG = Logger.getLogger(getClass());

	private ApplicationContext springCtx = null;
	private HttpServletRequest request = null;
	private AuthenticatedSubject subj = null;
	/**
	 * Id of the single sign-in to end; null means end all of them.
	 */
	private String signInId = null;

	public SignOutAction() {
	}

	public void setApplicationContext(ApplicationContext ctx) {
		LOG.log(Level.DEBUG, MessageFormat.format(
				"setApplicationContext({0})", ctx));
		this.springCtx = ctx;
	}

	public void setServletRequest(HttpServletRequest request) {
		LOG.log(Level.DEBUG,
				MessageFormat.format("setRequest({0})", request));
		this.request = request;
	}

	public void setName(String name) {
            LOG.log(Level.DEBUG, MessageFormat.format("setName({0})", name));
            signInId = name;
	}
	
	public void setSubject(AuthenticatedSubject subj) {
		LOG.log(Level.DEBUG,
				MessageFormat.format("setSubject({0})", subj));
		this.subj = subj;
	}

	public String execute() {
		LOG.log(Level.DEBUG, "execute()");

		// The ids are gathered into a separate list by getSignIns before any logout runs.
		for (String s : getSignIns(subj)) 
                    subj.logout(s, this);

		ServletContext sctx = request.getSession().getServletContext();
		AuthenticationListenerHelper h = new AuthenticationListenerHelper(
				sctx);
		// Fired even when the subject held no sign-ins and nothing was logged out.
		h.fireLoggedOut(request, subj);

		return "logout";
	}

        /**
         * For a subject with sign-ins a and b and no name, returns [a, b]; after setName("a") it
         * returns [a] without checking that such a sign-in exists.
         */
        protected Collection<String> getSignIns(AuthenticatedSubject subj) {
            if (signInId == null) {
                SignIn[] signIns = subj.getSignIns();
                List<String> ids = new ArrayList<String>(signIns.length);
                for (SignIn s : signIns) ids.add(s.getId());
                return ids;
            }
            else {
                return Arrays.asList(signInId);
            }
        }
        
        protected HttpServletRequest getRequest() {
            return request;
        }

        protected AuthenticatedSubject getAuthenticatedSubject() {
            return subj;
        }
        
	@Override
	public void handle(Callback[] callbacks) {
		LOG.log(Level.DEBUG,
				MessageFormat.format("handle({0})", Arrays.toString(callbacks)));

		for (Callback cb : callbacks) {
                    if (cb instanceof ApplicationContextCallback) {
                        ((ApplicationContextCallback) cb).setApplicationContext(springCtx);
                    }
		}
	}
}
