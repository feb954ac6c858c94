/*
 * Backs an administrator screen that lists pending login requests and approves or rejects them,
 * using two remote EJB services obtained through the ServiceLocator given to the constructor. Each
 * public method creates the remote objects it needs, does its work, and releases them in a finally
 * block through remove, so no remote reference outlives a call. For approval and rejection,
 * getManager picks a RegistrationStateManager for each login; that manager supplies the target
 * state and decides whether an email is sent. The mail host and template path come from the
 * setters and stay null until they are called.
 */
package com.bridatro.registration.delegate;

import com.ingenta.acs.core.interfaces.Acs;
import com.ingenta.acs.core.interfaces.AcsHome;
import com.ingenta.acs.core.values.ACSLogin;
import com.ingenta.acs.exception.AcsException;
import com.ingenta.util.ServiceLocator;
import com.bridatro.registration.RegistrationException;
import com.bridatro.user.interfaces.UserManagement;
import com.bridatro.user.interfaces.UserManagementHome;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBObject;

import org.apache.log4j.Logger;

public class UserAdministratorDelegate {

	// JNDI names
	private static final String COMP_ENV = "java:comp/env/";
	//Reference strings to reliable lookup the ejb
	private static final String USER_MGMT_HOME = stripCompEnv("java:comp/env/ejb/UserManagement");
	private static final String ACS_HOME = stripCompEnv("java:comp/env/ejb/Acs");
	/**
	 * Shared by every method that looks up a remote object; it is set only by the constructor.
	 */
	private ServiceLocator srv = null;
	
	/**
	 * Passed as-is to sendApprovalEmail and sendRejectionEmail, so they are null there unless
	 * setMailHost and setMailTemplatePath were called first.
	 */
	private String smtpHost = null;
	private String templatePath = null;
	private final static Logger LOG = Logger.getLogger(UserAdministratorDelegate.class);
	
	public UserAdministratorDelegate(ServiceLocator loc) {
		this.srv = loc;
	}

	/**
	 * removes the CompEnv String from the passed reference
	 * @param ref
	 * @return the reference without the CompEnv prefix
	 */
	private static String stripCompEnv(String ref) {
		// Only a leading prefix is removed; a reference without it, such as "ejb/Acs", is returned
		// unchanged.
		if (ref.startsWith(COMP_ENV))
			ref = ref.substring(COMP_ENV.length());
		return ref;
	}
	
	/**
	 * Asks ACS for username logins in state "DISABLED" that match the property map, with one
	 * attribute map per login. AcsException and RemoteException are both wrapped in a
	 * RegistrationException with a user-facing message, and the ACS object is released in the
	 * finally block on both paths.
	 */
	public List<Map<String, String>> getPendingUsernames() throws RegistrationException {
		List<Map<String,String>> logins = null;
		
		Acs acs = null;
		
		try {
			
			acs = (Acs) srv.createRemoteObject(ACS_HOME,
					com.ingenta.acs.core.interfaces.AcsHome.class);
			
			Map<String, String> propertyMap = new HashMap<String,String>();
			// The property map is handed to ACS together with the state; in this query it carries
			// only the deletion flag.
			propertyMap.put("deleteRequested", "true");
			
			logins = acs.getPendingUsernameLogins("DISABLED", propertyMap);
			
		} catch (AcsException acse) {
			throw new  RegistrationException("Unable to retrieve data. Please try again later." , acse);
		} catch (RemoteException re) {
			throw new RegistrationException("Unable to retrieve data. Please try again later.", re);
		} finally{
			remove(acs);
		}
		
		return logins;
		
	}
	
	/**
	 * Same pattern as getPendingUsernames, but for IP-address logins. The map here carries both
	 * deleteRequested and a newValue key, which the inline comments tie to deletion and update
	 * requests.
	 */
	public List<Map<String, String>> getPendingIPAddresses() throws RegistrationException {
 		List<Map<String,String>> logins = null;
 		
 		Acs acs = null;
 		
 		try{
 			
 			acs = (Acs)srv.createRemoteObject(ACS_HOME, com.ingenta.acs.core.interfaces.AcsHome.class);
 			
 			//retrieve logins marked  for deletion
 			Map<String, String> propertyMap = new HashMap<String,String>();
 			propertyMap.put("deleteRequested", "true");
 			//marked for update
 			propertyMap.put("newValue", null);
 			
 			logins = acs.getPendingIPAddressLogins("DISABLED", propertyMap);
 			
 		} catch (AcsException acse) {
 			throw new  RegistrationException("Unable to retrieve data. Please try again later." , acse);
 		} catch (RemoteException re) {
 			throw new RegistrationException("Unable to retrieve data. Please try again later.", re);
 		} finally{
 			remove(acs);
 		}
 		
 		return logins;
		
		
 	}
	
	/**
	 * Accepts null so it can run in a finally block even when creating the remote object failed.
	 * Any Exception from remove() is swallowed, so cleanup cannot replace the exception or result
	 * of the calling method.
	 */
	private void remove(EJBObject o) {
		if (o!=null){
			try {
				o.remove();
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Approves the given logins, both IPAddress & Username rules.
	 * @param loginIds
	 * @throws RegistrationException
	 */
	public void approveLogins(String[] loginIds) throws RegistrationException{
 		// Logs the literal text "[loginIds]", not the ids; the loop logs each id on its own.
 		LOG.info("approveLogins : [loginIds]");
		
 		Acs acs = null;
 		UserManagement umgmt = null;
 		
 		RegistrationStateManager manager = null;
 		boolean success = false;
 		String oldIPAddress = null;
 		
		// Both remote objects are created before the loop. Each login is approved in its own
		// remote call, so a RemoteException stops the loop, and logins earlier in the array stay
		// approved; this method does not undo them. The exception is rethrown as
		// RegistrationException after both objects are released.
		try {
			umgmt = (UserManagement) srv.createRemoteObject(USER_MGMT_HOME,
										UserManagementHome.class);
			
			acs = (Acs) srv.createRemoteObject(ACS_HOME,
											AcsHome.class);
			
			for(String loginId : loginIds) {
				LOG.info("Handling approval for login id : "+loginId);
				ACSLogin login = acs.getLogin(loginId, (String)null);
				// Read before approveLogin, because login is then replaced by the object it
				// returns. The pre-approval range reaches the approval mail under the key
				// "oldipAddress".
				oldIPAddress = login.getIPAddressRange();
				manager = getManager(login);
				if (manager != null && manager.hasConfiguration()) {
					LOG.info("Manager found for login id : "+loginId+
								". Target state : "+manager.getApprovalState());
					// A null return skips both the email branch and the log branch below.
					login = umgmt.approveLogin(login, manager.getApprovalState());
					//sending mail 
					if(login != null && manager.getConfig().isSendApprovalEmail()) {
						Map loginMap = login.getAsMap(false);
						// The attribute map and login are set on the manager before
						// sendApprovalEmail, which itself receives only the identity, the template
						// path and the mail host.
						loginMap.put("oldipAddress", oldIPAddress);
						manager.setLoginAttrs(loginMap);
						manager.setLogin(login);
						manager.sendApprovalEmail(
								acs.getIdentity(login.getACSIdentity()),
								this.templatePath, this.smtpHost);
					}
					// This test is the negation of the email test above, so for a non-null login
					// exactly one of the two branches runs.
					if(login != null && ! manager.getConfig().isSendApprovalEmail()){
						LOG.info(MessageFormat.format(
								"{0} request against Login id {1} approved.", 
								manager.getConfig().getConfigIdentifier(), 
								login.getId()));
					}

				} else {
					// With no matching manager, or one without configuration, null is passed as
					// the target state.
					LOG.info("Manager not found for login id : "+loginId);
					//approving the default way
					umgmt.approveLogin(login, null);
				}
			}
		} catch (RemoteException re) {
			throw new RegistrationException("Error while approving logins. Please try again later.",
					re);			
		} finally {
			remove(umgmt);
			remove(acs);
		}
	}
		
	/**
	 * Rejects the given logins, both IPAddress & Username rules.
	 * @param loginIds
	 * @param comments
	 * @throws RegistrationException
	 */
	public void rejectLogins(String[] loginIds, String comments) throws RegistrationException{
		// Mirrors approveLogins, and the same comments string is passed to every rejectLogin call.
		// Its RemoteException handling and cleanup follow the same pattern.
		LOG.info(MessageFormat.format("rejectLogins : [loginIds], {0}", comments));
		
 		Acs acs = null;
 		UserManagement umgmt = null;
 		
 		RegistrationStateManager manager = null;
 		boolean success = false;
 		String newIPAddress = null;
 		
		try {
			umgmt = (UserManagement) srv.createRemoteObject(USER_MGMT_HOME,
										UserManagementHome.class);
			
			acs = (Acs) srv.createRemoteObject(ACS_HOME,
											AcsHome.class);
			
			for(String loginId : loginIds) {
				LOG.info("Handling rejection for login id : "+loginId);
				ACSLogin login = acs.getLogin(loginId, (String)null);
				// The pending replacement value is read before rejectLogin replaces login, then
				// put back under "newValue" in the rejection mail attributes. The cast fails with
				// ClassCastException if the stored property is not a String.
				newIPAddress = (String)login.getPropertyMap().get("newValue");
				//checking which Login rejection it is. eg; deletion of Username/IPAddress
				manager = getManager(login);
				
				if ( manager != null && manager.hasConfiguration() ) {
					
					LOG.info("Manager found for login id : "+loginId+
								". Target state : "+manager.getRejectionState());
					
					login = umgmt.rejectLogin(login, manager.getRejectionState(), comments);
					
					//sending mail 
					if(login != null && manager.getConfig().isSendRejectionEmail()) {
						Map loginMap = login.getAsMap(false);
						loginMap.put("newValue", newIPAddress);
						manager.setLogin(login);
						manager.setLoginAttrs(loginMap);
						manager.sendRejectionEmail(
								acs.getIdentity(login.getACSIdentity()),
								this.templatePath, this.smtpHost);
					}
					if(login != null && ! manager.getConfig().isSendRejectionEmail()){
						LOG.info(MessageFormat.format(
								"{0} request against Login id {1} rejected.", 
								manager.getConfig().getConfigIdentifier(), 
								login.getId()));
					}

				} else {
					LOG.info("Manager not found for login id : "+loginId);
					//rejecting the default way
					umgmt.rejectLogin(login, null, comments);
				}
				
			}
		} catch (RemoteException re) {
			throw new RegistrationException("Error while approving logins. Please try again later.",
					re);			
		} finally {
			remove(umgmt);
			remove(acs);
		}
		
	}

	/**
	 * The first matching branch wins, so order matters. A username login with deleteRequested gets
	 * the delete manager whatever its state. Without that flag, a username login in state
	 * "DISABLED" gets the create manager, while an "ENABLED" one falls through to the IP checks.
	 * An IP login with both deleteRequested and newValue gets the delete manager, because deletion
	 * is tested first. An "ENABLED" IP login with newValue gets the update manager. A null result
	 * makes callers approve or reject with a null state.
	 */
	private RegistrationStateManager getManager(ACSLogin login){
		if(login.getUsername() != null && login.hasProperty("deleteRequested") ){
			return RegistrationStateManagerFactory.getUsernameDeleteManager();
		}else if(login.getUsername() != null 
					&& ! login.hasProperty("deleteRequested")
					&& ! "ENABLED".equals(login.getState()) ){
			return RegistrationStateManagerFactory.getUsernameCreateManager();
		}else if(login.getIPAddressRange() != null && login.hasProperty("deleteRequested") ){
			return RegistrationStateManagerFactory.getIpaddressDeleteManager();
		}else if(login.getIPAddressRange() != null && login.hasProperty("newValue") ){
			return RegistrationStateManagerFactory.getIpaddressUpdateManager();
		} else if(login.getIPAddressRange() != null 
				&& ! login.hasProperty("deleteRequested")
				&& ! "ENABLED".equals(login.getState()) ){
			return RegistrationStateManagerFactory.getIpaddressCreateManager();
		}
		return null;
	}
	
	/**
	 * Supplies smtpHost for approval and rejection emails.
	 */
	public void setMailHost(String hostname) {
		this.smtpHost = hostname;
	}
	
	/**
	 * Supplies templatePath for approval and rejection emails.
	 */
	public void setMailTemplatePath(String path) {
		this.templatePath = path;
	}
	
}
