package com.bridatro.authorization.taglib;

import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Role;

import java.security.Principal;
import java.text.MessageFormat;

import javax.servlet.jsp.PageContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Static role checks for JSP pages, given a PageContext. The class cannot be instantiated.
 */
public class AuthorizationTaglibFunctions {
	
	private static final Logger LOG = Logger.getLogger(AuthorizationTaglibFunctions.class);
	
	private AuthorizationTaglibFunctions() {}

	/**
	 * 
	 * @param context
	 * @param role
	 * @return true if the authenticated subject in the session of the context is
	 * in the specified role, otherwise false.
	 */
	public static boolean isUserInRole(PageContext context, String role) {
		
		if(LOG.isDebugEnabled()) {
			LOG.log(Level.DEBUG,MessageFormat.format("isUserInRole(...,{0})",role));
		}
		
		AuthenticatedSubject subject = AuthenticatedSubject.getAuthenticatedSubject(context.getSession());
		
		// With no subject in the session the answer is false. The role name is handed to the
		// subject as given.
		return subject == null ? false : subject.isUserInRole(role);
		
	}
	
	/**
	 * 
	 * @param context
	 * @param identity
	 * @param role
	 * @return true if the supplied Principal has the specified role, otherwise false.
	 */
	
	public static boolean isIdentityInRole(PageContext context, Principal identity, String role) {
		
		if(LOG.isDebugEnabled()) {
			LOG.log(Level.DEBUG,MessageFormat.format("isIdentityInRole(...,{0},{1})",identity,role));
		}
		
		AuthenticatedSubject subject = AuthenticatedSubject.getAuthenticatedSubject(context.getSession());

		Role r = null;
		
		try {
			// An unknown role name is swallowed and gives false, so a page never fails on a bad
			// name.
			r = Role.roleValue(role);
		} catch(IllegalArgumentException e){} // leave as null if illegal role value
			
		return subject != null && r != null ? subject.isUserInRole(r,identity) : false;
		
	}
	
}
