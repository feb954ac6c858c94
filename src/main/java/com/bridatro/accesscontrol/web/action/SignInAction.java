/*
 * Signs a user in through JAAS under a configured login name, with this Struts 2 action acting as
 * the CallbackHandler. It feeds the login modules the username, password, Spring context and the
 * sign-in active at callback time. execute first fills missing collaborators from the Spring
 * context, then logs the subject in and stamps an audit time on each identity of the new sign-in.
 * It then notifies authentication listeners, logs out the sign-in recorded during the callback,
 * and picks "success" or "redirect". signIn is written by the SignInCallback branch during
 * subj.login and read afterwards in execute, so that callback must arrive within login for an
 * earlier sign-in to be removed.
 */
package com.bridatro.accesscontrol.web.action;

import com.bridatro.accesscontrol.jaas.ApplicationContextCallback;
import com.bridatro.acs.api.IdentityService;
import com.bridatro.authentication.login.callback.SignInCallback;
import com.bridatro.authentication.servlet.AuthenticationListenerHelper;
import com.bridatro.spring.util.SpringHelper;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Identity;
import com.bridatro.user.IdentityProperties;
import com.bridatro.user.Role;
import com.bridatro.user.SignIn;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Action to allow a user to sign-in to the application.
 */
public class SignInAction implements ApplicationContextAware, 
        ServletRequestAware, CallbackHandler {
    
	private static final Logger LOG = Logger.getLogger(SignInAction.class);
        /**
         * Spring bean name of a SignInAction whose JAAS configuration and identity service act as
         * fallbacks when this instance has none injected.
         */
        private static final String DEFAULT_BEAN_NAME = "accesscontrol.defaultSignInAction";

        private ApplicationContext springCtx = null;
        private String jaasConfig = null;
        private String signInTarget = null;
        private HttpServletRequest request = null;
        private AuthenticatedSubject subj = null;
        private String username = null, password = null;
        /**
         * The subject's active sign-in captured while login called back; execute logs it out only
         * after the new login has succeeded.
         */
        private SignIn signIn = null;
        private boolean isNew = false;
        private IdentityService isrv = null;
	
	public SignInAction() {}
	
	public void setApplicationContext(ApplicationContext ctx) {
		LOG.log(Level.DEBUG, 
		    MessageFormat.format("setApplicationContext({0})", ctx));
		springCtx = ctx;
	}
	
	public void setServletRequest(HttpServletRequest request) {
		LOG.log(Level.DEBUG, 
			MessageFormat.format("setRequest({0})", request));
		this.request = request;
	}

	public void setIdentityService(IdentityService srv) {
		LOG.log(Level.DEBUG, 
			String.format("setIdentityService(%s)", srv));
		this.isrv = srv;
	}
	
	public void setJaasConfiguration(String jaasConfig) {
		LOG.log(Level.DEBUG, MessageFormat.format("setJaasConfiguration({0})", jaasConfig));
		this.jaasConfig = jaasConfig;
	}

	public void setSignInTarget(String url) {
		LOG.log(Level.DEBUG, 
		    MessageFormat.format("setSignInTarget({0})", url));
		signInTarget = url;
	}
	
	public String getSignInTarget() {
	    String s = this.signInTarget;
	    
	    // The ternary yields a char that is then concatenated with the String. For example,
	    // "/home" becomes "/home?newUser=true" and "/home?a=1" becomes "/home?a=1&newUser=true".
	    if (isNew) s += (s.indexOf('?') >= 0 ? '&' : '?') + "newUser=true";
	    
	    return s;
	}

	public void setNewUser(boolean v) {
		LOG.log(Level.DEBUG, 
			String.format("setNewUser(%s)", v));
		isNew = v;
	}
	
	public boolean isNewUser() {
	    return isNew;
	}
	
    	public void setSubject(AuthenticatedSubject subj) {
    		LOG.log(Level.DEBUG, 
    			MessageFormat.format("setSubject({0})", subj));
    		this.subj = subj;
    	}
	
	public void setUsername(String username) {
		LOG.log(Level.DEBUG, MessageFormat.format("setUsername({0})", username));
		this.username = username;
	}
	
	public void setPassword(String password) {
		LOG.log(Level.DEBUG, "setPassword(...)");
		this.password = password;
	}
        
        
        /**
         * Returns without change when no Spring context was injected. The subject is fetched from
         * the bean "user.AuthenticatedSubject" only when none was set. The JAAS configuration and
         * identity service are each copied from the default bean only when missing, so injected
         * values always win. Values go through the setters, so every assignment is logged.
         */
        private void initFromApplicationContext() {
		LOG.log(Level.DEBUG, "initFromApplicationContext()");
                
		if (this.springCtx == null) {
			LOG.log(Level.DEBUG, "no application context");
			return;
		}

                SpringHelper h = new SpringHelper(springCtx);
                if (subj == null)
                    setSubject(
                        h.getSpringBean("user.AuthenticatedSubject", 
                            AuthenticatedSubject.class));

                boolean noIdentityService = isrv == null, noJaasConfig = jaasConfig == null;

                if (noJaasConfig || noIdentityService) {
                    SignInAction defaults = h.getSpringBean(DEFAULT_BEAN_NAME, SignInAction.class);
                    // If the default bean is absent, missing values stay null: login then runs
                    // with a null configuration name, and audit skips with a warning.
                    if (defaults != null) {
                        if (noJaasConfig) setJaasConfiguration(defaults.jaasConfig);
                        if (noIdentityService) setIdentityService(defaults.isrv);
                    }
                }
	}
	
	public String execute() {
		LOG.log(Level.DEBUG, "execute()");
                
                initFromApplicationContext();
		
            try {
                // login calls back into handle(Callback[]) with this object, which is how
                // username, password, Spring context and the previous sign-in reach the login
                // modules.
                SignIn newSignIn = subj.login(jaasConfig, this);
                
                // Runs before listeners are notified; audit failures are only logged, so they
                // never turn a successful login into an error.
                audit(newSignIn);
                
                ServletContext sctx = request.getSession().getServletContext();
                AuthenticationListenerHelper h = 
                        new AuthenticationListenerHelper(sctx);
                h.fireLoggedIn(request, subj);

                // it's permissable to login as a different user -
                // remove any previously-authenticated sign-in (after logging in)
                if (signIn != null) subj.logout(signIn.getId(), this);
            } catch (LoginException e) {
                // On login failure the audit, the listener notification and the logout of the
                // earlier sign-in are all skipped.
                LOG.log(Level.ERROR, "unable to login", e);
                return "error";
            }

            // "redirect" is chosen whenever a target URL is configured, whether or not the user is
            // new.
            return (this.signInTarget == null) ? "success" : "redirect";
	}
	
	@Override
	public void handle(Callback[] callbacks) 
		throws IOException, UnsupportedCallbackException {
		LOG.log(Level.DEBUG, 
			MessageFormat.format("handle({0})", Arrays.toString(callbacks)));
		
		// Callback types not listed here are ignored rather than rejected with
		// UnsupportedCallbackException.
		for (Callback cb : callbacks) {
			if (cb instanceof NameCallback) {
				((NameCallback) cb).setName(username);
			}
			else if (cb instanceof PasswordCallback) {
				((PasswordCallback) cb).setPassword(password.toCharArray());
			}
                        else if (cb instanceof ApplicationContextCallback) {
                                ((ApplicationContextCallback) cb).setApplicationContext(springCtx);
                        }
                        else if (cb instanceof SignInCallback) {
                            handle((SignInCallback) cb);
                        }
		}
	}
	        
        /**
         * The sign-in active at callback time is both handed to the login module and kept in
         * signIn, so execute can end it afterwards; if the subject had none, nothing is logged
         * out.
         */
        private void handle(SignInCallback cb) 
                throws RemoteException {
            LOG.log(Level.DEBUG, 
                MessageFormat.format("handle({0})", cb));

            signIn = subj.getActiveSignIn();

            cb.setSignIn(signIn);
        }
        
        /**
         * For each Identity principal of the new sign-in, writes the sign-in time to
         * "adminLastUsedOn" when the subject holds the Administrator role for that identity, or to
         * "lastUsedOn" otherwise. The change is saved through the identity service. A missing
         * identity or a RemoteException is logged as a warning and the loop moves on to the next
         * identity.
         */
        private void audit(SignIn s) {
            if (isrv == null) {
                LOG.log(Level.WARN,
                    "no identity service - not auditing sign-in");
                return;
            }
            
            // Cloned because DateFormat is not thread-safe, and the shared constant could
            // otherwise be used by concurrent requests.
            DateFormat fmt = (DateFormat) 
                    IdentityProperties.FMT_DATE_TIME.clone();
            // getTime is passed to new Date(long), so it is read as milliseconds since the epoch.
            String timestamp = fmt.format(new Date(s.getTime()));
            
            String id, propName;
            com.bridatro.acs.api.value.Identity acsIdentity;
            
            for (Identity i : s.getPrincipals(Identity.class)) {
                id = i.getId();
                
                propName = subj.isUserInRole(Role.Administrator, i) ?
                        "adminLastUsedOn" :
                            "lastUsedOn";

                try {
                    acsIdentity = isrv.getIdentity(id);
                    
                    if (acsIdentity == null) {
                        LOG.log(Level.WARN, 
                            String.format("could not audit login of identity %s", id));
                        continue;
                    }
                    
                    acsIdentity.setProperty(propName, timestamp);
                    isrv.updateIdentity(acsIdentity, acsIdentity.getId());
                    
                } catch (RemoteException e) {
                    LOG.log(Level.WARN,
                            String.format("unable to audit login of identity %s", id), e);
                }
            }
        }
}
