/*
 * Handles a password reminder request. An email address, a username or both are taken from the
 * request, and at least one must be non-blank. A PasswordReminderDelegate built from config,
 * always for type "personal" and with the user context from the handler parameter "user.context",
 * then sends the reminder. The "success" target follows when the delegate reports success. A
 * refusal or any exception leads to "failure" with an error message attribute, which goes under a
 * separate key when the delegate names a third party.
 */
package com.bridatro.registration.handler;

import com.ingenta.servlet.ApplicationConfig;
import com.ingenta.servlet.Handler;
import com.ingenta.servlet.HandlerRequest;
import com.ingenta.servlet.HandlerResponse;
import com.ingenta.servlet.HandlerRuntimeException;
import com.ingenta.servlet.HandlerUtils;
import com.ingenta.servlet.SimpleHandler;
import com.ingenta.servlet.Target;
import com.bridatro.registration.RegistrationException;
import com.bridatro.registration.config.RegistrationConfigFactory;
import com.bridatro.registration.delegate.PasswordReminderDelegate;
import com.bridatro.registration.delegate.RegistrationDelegateFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PasswordReminderHandler extends SimpleHandler {

	/**
	 * Handler parameter key that supplies the user context for choosing the delegate factory.
	 */
	private static final String USER_CTX = "user.context";
	/**
	 * Same attribute name as ERR_MSG in GetRegistrationDetailsHandler, so the same message slot is
	 * read on the failure page.
	 */
	protected static final String ERR_MSG = "getRegistrationDetailsErrorMessage";
	protected static final String ERR_MSG_3RD_PARTY = "getThirdPartyErrorMessage";

	protected static final String ERR_RAW = "getRegistrationDetailsRawErrorMessage";
	private final static Logger LOG = Logger.getLogger(PasswordReminderHandler.class);
	
	public PasswordReminderHandler() {
	}

	@Override
	public void init(ApplicationConfig config) throws HandlerRuntimeException {
		super.init(config);
	}

	public void dispose() {}

	public Handler getInstance() {
		return this;
	}

	protected String getViewId(HandlerRequest request) {
		return null;
	}

	public Target handle(HandlerRequest request, HandlerResponse response) {
		
		String emailAddress = request.getParameter("emailaddress");
		String userName = request.getParameter("username");
		String regType = "personal";
		Map handlerParams = HandlerUtils.getHandlerParameters(request);
		String userContext = (String)handlerParams.get(USER_CTX);
		Map<String, String> attrs = new HashMap<String, String>();
		
		if(emailAddress != null && !emailAddress.trim().isEmpty()){
			attrs.put("email", emailAddress);
		}
		
		if(userName != null && !userName.trim().isEmpty()){
			attrs.put("username", userName);
		}
		
		// Neither value given: the failure target with a message.
		if(attrs.isEmpty()){
			request.setAttribute(ERR_MSG, "Please enter a valid Email Address or Username.");
			return getTarget(request, "failure");
		}
		
		PasswordReminderDelegate delegate = null;
		
		try {
			RegistrationConfigFactory rcf = new RegistrationConfigFactory(this.getContext());
			// The type is fixed to "personal"; no registration type parameter is read from the
			// request.
			RegistrationDelegateFactory factory = rcf.getRegistrationDelegateFactory(regType, userContext);
			
			delegate = factory.createPasswordReminderDelegate(request);
			boolean success = delegate.sendPasswordReminder(attrs);
					
			if(success) {
				return getTarget(request, "success");
			} else {
				// A non-empty third-party name routes the delegate's message to ERR_MSG_3RD_PARTY;
				// otherwise it goes to ERR_MSG.
				if(delegate.getThirdPartyName() != null && !delegate.getThirdPartyName().isEmpty()){
					request.setAttribute(ERR_MSG_3RD_PARTY, delegate.getErrorMessage());
				} else {
					request.setAttribute(ERR_MSG, delegate.getErrorMessage());
				}
				return getTarget(request, "failure");
			}
			
		} catch (RegistrationException e) {
			// On an exception the message comes from the exception, not from the delegate, and the
			// stack trace is both printed and logged.
			e.printStackTrace();
			LOG.log(Level.ERROR, "Password Reminder Failure." , e);
			request.setAttribute(ERR_MSG, e.getMessage());
			return getTarget(request, "failure");
		} catch (Exception e) {
			e.printStackTrace();
			LOG.log(Level.ERROR, "Password Reminder Failure." , e);
			request.setAttribute(ERR_MSG, e.getMessage());
			return getTarget(request, "failure");
		} 
		
	}

}
