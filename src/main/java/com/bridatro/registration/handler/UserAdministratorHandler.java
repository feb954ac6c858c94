/*
 * Serves user-administration pages for pending registrations. It first checks that the session's
 * authenticated subject holds the UserAdministrator role for its user principal. It then builds a
 * delegate configured with the mail host and template path from the current skin. Keywords in the
 * original request path decide whether selected logins are approved or rejected, or pending
 * usernames or IP addresses are listed. Results and errors go to request attributes, and the
 * targets "view", "next" or "error" are returned.
 */
package com.bridatro.registration.handler;

import com.ingenta.jsp.skins.Skin;
import com.ingenta.jsp.skins.SkinUtils;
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
import com.bridatro.registration.delegate.UserAdministratorDelegate;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Identity;
import com.bridatro.user.Role;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class UserAdministratorHandler extends SimpleHandler {

	private static final Logger LOG = Logger.getLogger(UserAdministratorHandler.class);

	/**
	 * A value of "username" sends approvals and rejections to the "next" target instead of "view".
	 */
	private static final String PARAM_LOGIN_TYPE = "logintype";
	/**
	 * Skin property names used to configure mail sending on the delegate.
	 */
	private static final String SMTP_HOST = "mailHost";
	private static final String TEMPLATE_PATH = "velocityTemplatePath";
	/**
	 * Path keywords; approve is checked before reject, so a path containing both is treated as an
	 * approval.
	 */
	private static final String APPROVE = "approve";
	private static final String REJECT = "reject";
	private static final String REJECTION_COMMENT = "comments";
	/**
	 * Request parameter carrying the selected login ids, possibly several.
	 */
	private static final String PARAM_SELECTBOX = "selectbox";



	/**
	 * Request attribute holding the error text shown on the error target.
	 */
	protected static final String ERR_MSG = "getUserAdministratorErrorMessage";

	@Override
	public void init(ApplicationConfig config) throws HandlerRuntimeException {
		super.init(config);
	}

	@Override
	public void dispose() {}

	@Override
	public Handler getInstance() {
		return this;
	}

	protected String getViewId(HandlerRequest request) {
		return null;
	}

	/**
	 * Checks that the user has the User Administrator role assigned; if not, an error message
	 * is shown.
	 *
	 * Based on the request's original path, one of 3 things is done:
	 * - get pending registrations
	 * - approve registrations
	 * - reject registrations
	 *
	 * @see com.ingenta.servlet.Handler#handle(com.ingenta.servlet.HandlerRequest, com.ingenta.servlet.HandlerResponse)
	 */
	public Target handle(HandlerRequest request, HandlerResponse response) {

		Target target = null;

		LOG.info("handle (request, response)");
		// The error target is prepared first so the role check can return it directly.
		target = getTarget(request, "error");
		HandlerUtils.getHandlerParameters(request);
		HttpSession session = request.getSession();
		ServletContext sctx = session.getServletContext();
		// The subject is read from the session and cast to the default implementation; the role
		// check below runs against its user principal.
		AuthenticatedSubject authenticatedSubject = (DefaultAuthenticatedSubject) session.getAttribute("user.AuthenticatedSubject");
		Identity lastLoggedInUser = (Identity) authenticatedSubject.getUserPrincipal();
		// are we a User Administrator?
		if (!authenticatedSubject.isUserInRole(Role.UserAdministrator, lastLoggedInUser)) {
			request.setAttribute(ERR_MSG, "Not Authorized to access this page. Please login as the User Administrator.");
			return target;
		}

		// A new delegate is created for each request and then configured from the skin.
		UserAdministratorDelegate delegate = new UserAdministratorDelegate(HandlerUtils.getServiceLocator(session.getServletContext()));
		Skin skin = SkinUtils.getSkin(request, sctx);
		delegate.setMailHost(skin.getProperty(SMTP_HOST));
		delegate.setMailTemplatePath(skin.getProperty(TEMPLATE_PATH));

		// `indexOf > 0` needs the keyword after the first character; for example "/admin/approve"
		// matches, but a path starting with "approve" does not.
		if (request.getOriginalPath().indexOf(APPROVE) > 0) {
			target = handleApprovals(request, delegate);
		} else if (request.getOriginalPath().indexOf(REJECT) > 0) {
			target = handleRejections(request, delegate);
		} else {
			target = handleRetrievals(request, delegate);
		}
		return target;
	}

	private Target handleRetrievals(HandlerRequest request, UserAdministratorDelegate delegate) {
		List<Map<String,String>> loginDetails = null;
		try {
			// "username" is checked before "ipaddress" with the same rule about position.
			if (request.getOriginalPath().indexOf("username") > 0) {
				loginDetails = delegate.getPendingUsernames();
			} else if (request.getOriginalPath().indexOf("ipaddress") > 0) {
				loginDetails = delegate.getPendingIPAddresses();
			}
			// When the path contains neither keyword, `loginDetails` is still null here, so the
			// size call throws and the generic catch below returns the error target.
			LOG.info("# of logins retrieved: " + loginDetails.size());
			for (Map<String, String> login: loginDetails) {
				LOG.info("LOGIN Map :::: "+login);
			}
			// The list is exposed to the view under "pendingRegistrationDetails".
			request.setAttribute("pendingRegistrationDetails",loginDetails);
		} catch (RegistrationException e) {
			LOG.log(Level.ERROR, "Failed to get registration details: ", e);
			request.setAttribute(ERR_MSG, e.getMessage());
			return getTarget(request,"error");
		} catch (Exception e) {
			LOG.log(Level.ERROR, "registration failed: ", e);
			request.setAttribute(ERR_MSG, e.getMessage());
			return getTarget(request,"error");
		}
		return getTarget(request, "view");
	}


	private Target handleApprovals(HandlerRequest request, UserAdministratorDelegate delegate) {
		String loginType = null;
		try {

			loginType = request.getParameter(PARAM_LOGIN_TYPE);
			LOG.info("handleApprovals : LoginType : "+loginType);
			// All selected ids are passed together; with nothing selected, `getParameterValues`
			// returns null.
			String[] loginIds = request.getParameterValues(PARAM_SELECTBOX);
			delegate.approveLogins(loginIds);
		} catch (RegistrationException re) {
			LOG.log(Level.ERROR, "Approvals failed: ", re);
			request.setAttribute(ERR_MSG, re.getMessage());
			return getTarget(request,"error");
		}
		// Only the exact value "username" selects "next"; any other value, or none, gives "view".
		if(loginType!=null && "username".equals(loginType)) {
			return getTarget(request, "next");
		} else {
			return getTarget(request, "view");
		}
	}

	private Target handleRejections(HandlerRequest request, UserAdministratorDelegate delegate) {
		String loginType = null;
		String comments = null;
		try {
			loginType = request.getParameter(PARAM_LOGIN_TYPE);
			LOG.info("handleRejections : LoginType : "+loginType);
			String[] loginIds = request.getParameterValues(PARAM_SELECTBOX);
			comments = request.getParameter(REJECTION_COMMENT);
			// The same comment text is applied to every selected login.
			delegate.rejectLogins(loginIds, comments);
		} catch (RegistrationException re) {
			LOG.log(Level.ERROR, "Rejections failed: ", re);
			request.setAttribute(ERR_MSG, re.getMessage());
			return getTarget(request,"error");
		}
		if(loginType!=null && "username".equals(loginType)) {
			return getTarget(request, "next");
		} else {
			return getTarget(request, "view");
		}
	}
}
