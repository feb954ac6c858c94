/*
 * Deregisters one signed-in account. The "name" request parameter selects a SignIn from the
 * session's AuthenticatedSubject, and its ACS login ids are passed to the remote user management
 * service. That sign-in is logged out only when the service reports success, and the request is
 * then forwarded to the "view" or "error" target. The remote object is released in a finally
 * block.
 */
package com.bridatro.registration.handler;

import com.ingenta.servlet.ApplicationConfig;
import com.ingenta.servlet.Handler;
import com.ingenta.servlet.HandlerException;
import com.ingenta.servlet.HandlerRequest;
import com.ingenta.servlet.HandlerResponse;
import com.ingenta.servlet.HandlerRuntimeException;
import com.ingenta.servlet.HandlerUtils;
import com.ingenta.servlet.Target;
import com.ingenta.servlet.TargetFactory;
import com.ingenta.util.ServiceLocator;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.SignIn;
import com.bridatro.user.UserManagementException;
import com.bridatro.user.interfaces.UserManagement;
import com.bridatro.user.interfaces.UserManagementHome;

import java.rmi.RemoteException;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DeregistrationHandler implements Handler {
    private final static Logger LOG = Logger.getLogger(DeregistrationHandler.class);
    /**
     * Set in init; handle uses it for the service locator and the target factory, so init must run
     * first.
     */
    private ServletContext _context = null;

    public void init(ApplicationConfig config) throws HandlerRuntimeException {
        _context = config.getServletContext();
    }

    public void dispose() {
    }

    public Handler getInstance() {
        return this;
    }

    public Target handle(HandlerRequest request, HandlerResponse response) throws HandlerException, HandlerRuntimeException {
        
        LOG.log(Level.INFO, "handle");

        ServiceLocator loc = HandlerUtils.getServiceLocator(_context);

        // substring(14) drops the 14-character "java:comp/env/" prefix, leaving
        // "ejb/UserManagement", the same relative form UserAdministratorDelegate builds with
        // stripCompEnv.
        String jndiName = "java:comp/env/ejb/UserManagement".substring(14);

        // Created before the try block, so a failure here or in the subject and sign-in lookups
        // propagates from handle instead of selecting the "error" target.
        UserManagement umgmt = (UserManagement) loc.createRemoteObject(jndiName, UserManagementHome.class);

        AuthenticatedSubject subject = AuthenticatedSubject.getAuthenticatedSubject(request.getSession());


        String signInId = request.getParameter("name");

        SignIn signIn = subject.getSignIn(signInId);

        String target = "view";

        boolean loginRemoved = false;

        try {
            Set<String> loginIds = signIn.getAcsLoginIds();

            // loginRemoved stays false when the call throws or returns false, which is what keeps
            // the logout below from running in those cases.
            loginRemoved = umgmt.deregisterUser(loginIds);

        } catch (UserManagementException e) {
            LOG.log(Level.ERROR, "exception while removing identity/login", e);
            target = "error";
        } catch (RemoteException e) {
            LOG.log(Level.ERROR, "exception while removing identity/login", e);
            target = "error";
        } finally {
            // The logout sits in finally but is guarded by the flag, so a failed deregistration
            // leaves the user signed in.
            if (loginRemoved) {
                subject.logout(signInId);
            }

            HandlerUtils.remove(umgmt);
        }

        // The target is "view" unless one of the catch blocks replaced it with "error".
        return TargetFactory.getInstance(_context).getTarget(request, null, target);
    }
}
