/*
 * Prepares the screen for editing the registration details of the logged-in user. The registration
 * type is taken from the class of the session principal, and a RegistrationDelegateFactory is
 * obtained from config for that type and the last logged-in user context. A delegate fetches the
 * details, which are put on the request as "registrationDetails". Users whose "originator" is
 * "think" go to "next", any exception leads to "error" with message and stack-trace attributes,
 * and all other requests go to "view".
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
import com.bridatro.authentication.login.user.DefaultAuthenticatedSubject;
import com.bridatro.registration.RegistrationException;
import com.bridatro.registration.config.RegistrationConfigFactory;
import com.bridatro.registration.delegate.RegistrationDelegate;
import com.bridatro.registration.delegate.RegistrationDelegateFactory;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Identity;
import com.bridatro.user.Institution;
import com.bridatro.user.Person;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GetRegistrationDetailsHandler extends SimpleHandler {
	//request parameter holding the registration type
	private String paramRegType = "registrationtype";

	/**
	 * Request attribute names read by the error target; ERR_RAW holds the full stack trace text
	 * from printStackTrace.
	 */
	protected static final String ERR_MSG = "getRegistrationDetailsErrorMessage";
	protected static final String ERR_RAW = "getRegistrationDetailsRawErrorMessage";
	private final static Logger LOG = Logger.getLogger(GetRegistrationDetailsHandler.class);
	
	public GetRegistrationDetailsHandler() {
		
	}

	@Override
	public void init(ApplicationConfig config) throws HandlerRuntimeException {
		super.init(config);
	}

	public void dispose() {
		
	}

	public Handler getInstance() {
		return this;
	}

	protected String getViewId(HandlerRequest request) {
		return null;
	}

	public Target handle(HandlerRequest request, HandlerResponse response) {
		HttpSession session = request.getSession();
		
		String regType = request.getParameter(this.paramRegType);
		String userCtx = (String) session.getAttribute("LastLoggedInUserContext");
		Map handlerParams = HandlerUtils.getHandlerParameters(request);
		
		// "logintype" is copied only when handler parameters exist; otherwise the attribute is not
		// set.
		if (handlerParams != null) request.setAttribute("logintype", handlerParams.get("logintype"));
		
		RegistrationDelegate delegate = null;
		
		try{

			// A missing subject makes the next line throw NullPointerException, and a subject of
			// another class throws ClassCastException; the generic catch turns both into the
			// "error" target.
			AuthenticatedSubject authenticatedSubject = (DefaultAuthenticatedSubject)session.getAttribute("user.AuthenticatedSubject");
			Identity lastLoggedInUser = (Identity)authenticatedSubject.getUserPrincipal();
			
			// A principal that is neither a Person nor an Institution keeps the registrationtype
			// value from the request.
			if (lastLoggedInUser instanceof Person) {
				regType = "personal";
			} else if (lastLoggedInUser instanceof Institution) {
				regType = "institutional";
				// Because the test is > 0, a match at index 0 is ignored; "/reg/update/admin"
				// gives index 5 and sets "admin". When both substrings appear, "admin" wins
				// because it is tested first.
				if (request.getOriginalPath().indexOf("update/admin") > 0) {
					request.setAttribute("institutional_update", "admin");
				} else if (request.getOriginalPath().indexOf("update/auth") > 0) {
					request.setAttribute("institutional_update", "auth");
				}
			}
			
			RegistrationConfigFactory rcf = new RegistrationConfigFactory(this.getContext());
			RegistrationDelegateFactory factory = rcf.getRegistrationDelegateFactory(regType, userCtx);
			
			delegate = factory.createDelegateToFetchDetails(request);
			Map userDetails = delegate.fetchUserDetails(lastLoggedInUser.getId());

			// User details are filled by the delegate.
			request.setAttribute("registrationDetails", factory.prepareAttributesForRequest(userDetails));

			// users originating from "think" skip the update screen.
			if (userDetails.containsKey("originator") && "think".equalsIgnoreCase((String)userDetails.get("originator"))) {
				// The registration details attribute is already set when this early "next" return
				// happens.
				return getTarget(request, "next");
			}
			
		} catch (RegistrationException e) {
			LOG.log(Level.ERROR, "Failed to get registration details: ", e);
			
			// A null delegate means the failure came before or during delegate creation, so the
			// raw exception message is shown; otherwise the delegate turns the exception into its
			// own message.
			if (delegate == null) {

				request.setAttribute(ERR_MSG, e.getMessage());
			} else {
				request.setAttribute(ERR_MSG, delegate.getErrorMessage(e));
			}
			
			String raw = printStackTrace(e);
			request.setAttribute(ERR_RAW, raw); 
			
			return getTarget(request, "error");
		
		} catch (Exception e) {
			// Any other exception, including the casts and null dereferences above, leads to the
			// same "error" target with its message and stack trace.
			LOG.log(Level.ERROR, "registration failed: ", e);
			request.setAttribute(ERR_MSG, e.getMessage());
			
			String raw = printStackTrace(e);
			request.setAttribute(ERR_RAW, raw); 
			
			return getTarget(request, "error");
		}

		return getTarget(request, "view");			

	}
	
	/**
	 * Captures the full stack trace as text through a StringWriter, so it can be stored as a
	 * request attribute rather than printed.
	 */
	protected String printStackTrace(Throwable e){
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.getBuffer().toString();
	}

}
