/* Stand-in for the access control system's client library (outside code that cannot be had). */
package com.ingenta.acs.core.interfaces;

import java.net.URI;
import java.rmi.RemoteException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBObject;

import com.ingenta.acs.core.values.ACSExtendedLoginValue;
import com.ingenta.acs.core.values.ACSIdentity;
import com.ingenta.acs.core.values.ACSIdentityMatcher;
import com.ingenta.acs.core.values.ACSLicence;
import com.ingenta.acs.core.values.ACSLicenceMatcher;
import com.ingenta.acs.core.values.ACSLogin;
import com.ingenta.acs.core.values.ACSLoginMatcher;
import com.ingenta.acs.core.values.ACSResource;
import com.ingenta.acs.exception.AcsException;

/**
 * Stand-in for the remote interface of the access control system's session bean (outside
 * library, not available here): identities, their logins, resources and licences. Every value
 * handed out is a copy.
 */
public interface Acs extends EJBObject {

    /** The identity with its logins, or null when the id is unknown. */
    ACSIdentity getIdentity(String identityId) throws RemoteException;

    /** The identity, with its logins when asked, or null when the id is unknown. */
    ACSIdentity getIdentity(String identityId, boolean withLogins) throws RemoteException;

    ACSIdentity[] getIdentities(ACSIdentityMatcher m) throws RemoteException;

    /** The distinct identities that directly own a login the matcher accepts. */
    ACSIdentity[] getIdentitiesForLogins(ACSLoginMatcher m) throws AcsException, RemoteException;

    /** At most {@code max} identities (all when {@code max <= 0}) whose property equals the value, ignoring case. */
    ACSIdentity[] getIdentitiesForProperty(String name, String value, int max) throws AcsException, RemoteException;

    /** The login in any state, or null; callers always pass null as the second argument. */
    ACSLogin getLogin(String loginId, String unused) throws RemoteException;

    ACSLogin[] getLogins(ACSLoginMatcher m) throws RemoteException;

    /** The login with its password, or null. */
    ACSExtendedLoginValue getFullLogin(String loginId) throws RemoteException;

    boolean verifyLoginPassword(String loginId, String password) throws RemoteException;

    void changeLoginPassword(String loginId, String oldPassword, String newPassword) throws AcsException, RemoteException;

    /**
     * Username logins pending a decision: those in {@code state}, or carrying one of the
     * properties (a null value means any value). One flat map per login.
     */
    List<Map<String, String>> getPendingUsernameLogins(String state, Map<String, String> properties)
            throws AcsException, RemoteException;

    /** As {@link #getPendingUsernameLogins}, for IP range logins. */
    List<Map<String, String>> getPendingIPAddressLogins(String state, Map<String, String> properties)
            throws AcsException, RemoteException;

    /** The resources whose type's base URI and external id make up the URI. */
    ACSResource[] getResources(URI uri) throws RemoteException;

    /** The resources with these ids, parallel to the ids, null where an id is unknown. */
    ACSResource[] getResources(String[] resourceIds) throws RemoteException;

    /** The types whose base URI starts the URI, longest base first. */
    String[] getResourceTypesForURI(URI uri) throws RemoteException;

    URI getBaseURIForResourceType(String type) throws AcsException, RemoteException;

    ACSResource addResource(ACSResource resource) throws AcsException, RemoteException;

    /** The licence, or null when the id is unknown. */
    ACSLicence getLicence(String licenceId) throws RemoteException;

    /** Stores a new licence under a new id (state ENABLED unless given) and returns it. */
    ACSLicence addLicence(ACSLicence licence) throws AcsException, RemoteException;

    /** Replaces the stored licence that has this licence's id. */
    void updateLicence(ACSLicence licence) throws AcsException, RemoteException;

    /**
     * Creates, updates and removes licences so that the stored licences the matcher accepts
     * become the given ones; licences the comparator finds equal are updated in place.
     */
    void updateLicences(ACSLicenceMatcher m, ACSLicence[] licences, Comparator<ACSLicence> order)
            throws AcsException, RemoteException;
}
