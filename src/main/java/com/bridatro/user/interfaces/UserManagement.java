package com.bridatro.user.interfaces;

import com.bridatro.user.UserManagementException;
import com.ingenta.acs.core.values.ACSIdentity;
import com.ingenta.acs.core.values.ACSLogin;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBObject;

/**
 * Remote interface of the user management bean, which registers users and maintains their ACS
 * identities and logins.
 */
public interface UserManagement extends EJBObject
{
    /**
     * Register a new user: create its identity and its main login.
     *
     * @param identityType the type of the identity, an IdentityType name.
     * @param userContext the user context of the login.
     * @param parentIdentityId the id of the parent identity, or null.
     * @param identityAttrs the attributes of the identity.
     * @param loginAttrs the attributes of the login.
     * @param props further identity properties, e.g. those of an earlier incomplete registration.
     * @return the created login.
     */
    ACSLogin registerUser(String identityType, String userContext, String parentIdentityId,
            Map<String, String> identityAttrs, Map<String, String> loginAttrs, Map<String, String> props)
        throws UserManagementException, RemoteException;

    /**
     * Update a registered user: its identity (attribute "id") and its main login.
     *
     * @return the updated login.
     * @see #registerUser(String, String, String, Map, Map, Map)
     */
    ACSLogin updateUser(String identityType, String userContext, String parentIdentityId,
            Map<String, String> identityAttrs, Map<String, String> loginAttrs, Map<String, String> props)
        throws UserManagementException, RemoteException;

    /**
     * Delete a login.
     *
     * @param loginId the id of the login.
     * @param immediate true to delete it now, false to only mark it for deletion.
     */
    void deleteLogin(String loginId, boolean immediate)
        throws UserManagementException, RemoteException;

    /**
     * Create a further login for an identity.
     *
     * @param userContext the user context of the login.
     * @param attrs the attributes of the login.
     * @param identity the identity.
     * @return the created login.
     */
    ACSLogin createLogin(String userContext, Map<String, String> attrs, ACSIdentity identity)
        throws UserManagementException, RemoteException;

    /**
     * Remove the logins of a user, and its identity once it has no login left.
     *
     * @param loginIds the ids of the logins.
     * @return true if the logins were removed.
     */
    boolean deregisterUser(Set<String> loginIds)
        throws UserManagementException, RemoteException;

    /**
     * Approve a pending login.
     *
     * @param login the login.
     * @param targetState the state to give it, or null for the default.
     * @return the approved login, or null.
     */
    ACSLogin approveLogin(ACSLogin login, String targetState)
        throws RemoteException;

    /**
     * Reject a pending login.
     *
     * @param login the login.
     * @param targetState the state to give it, or null for the default.
     * @param comments the reason given for the rejection.
     * @return the rejected login, or null.
     */
    ACSLogin rejectLogin(ACSLogin login, String targetState, String comments)
        throws RemoteException;
}
