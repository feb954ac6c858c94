/*
 * Admits an HTTP request to the rest of the filter chain only when the authenticated subject in
 * its session holds one role, read at init from the filter's requiredRole parameter. init must run
 * first, since it fills the name and role fields that each later request reads; a missing or
 * rejected role name stops the filter from starting with a ServletException. Requests that fail
 * the check get a 403 response.
 */
package com.bridatro.authorization.servlet;

import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Role;

import java.io.IOException;
import java.text.MessageFormat;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RoleAuthorizationFilter implements Filter {

	/**
	 * Init parameter name whose value is turned into the role via Role.roleValue, so it must be
	 * set in the filter's configuration.
	 */
	public static final String REQUIRED_ROLE = "requiredRole";
	private static final Logger LOG = Logger.getLogger(RoleAuthorizationFilter.class);
	
	private String name = null;
	private Role role = null;
	
	
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 * 
	 * 
	 */
	@Override
	public void init(FilterConfig config) throws ServletException {
		
		LOG.log(Level.INFO,"init");
				
		name = config.getFilterName();

		String roleName = config.getInitParameter(REQUIRED_ROLE);
		
		if(roleName == null) {
			throw new ServletException("Null role value not allowed");
		}

		try {
			role = Role.roleValue(roleName);
		} catch(IllegalArgumentException e) {
			throw new ServletException(MessageFormat.format("Illegal role value {0}",roleName),e);
		}
		
		LOG.log(Level.INFO,MessageFormat.format("RoleFilter [{0}] requires role [{1}]",name,role));
		
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {
		
		LOG.log(Level.INFO,"destroy");
		
	}
	

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		
		LOG.log(Level.INFO,MessageFormat.format("[{0}] doFilter",name));
		
		HttpServletRequest req = (HttpServletRequest) request;
		
		// getSession() with no argument creates a session when none exists, so a first request
		// gets a fresh session rather than null.
		AuthenticatedSubject subject = AuthenticatedSubject.getAuthenticatedSubject(req.getSession());
		
		// On denial, also of a session without a subject, the chain stops, so no later filter or
		// servlet sees the request.
		if(subject != null && subject.isUserInRole(role)) {
			chain.doFilter(request,response);	
		} else {
			((HttpServletResponse)response).sendError(403);
		}
		
		
	}
	
	
}
