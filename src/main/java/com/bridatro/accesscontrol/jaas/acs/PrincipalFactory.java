package com.bridatro.accesscontrol.jaas.acs;

import com.bridatro.acs.api.value.AuthenticatedIdentity;
import com.bridatro.acs.api.value.Login;
import com.bridatro.authentication.login.user.DefaultIdentityImpl;
import com.bridatro.authentication.login.user.GuestImpl;
import com.bridatro.authentication.login.user.InstitutionImpl;
import com.bridatro.authentication.login.user.PersonImpl;
import com.bridatro.user.Identity;
import com.bridatro.user.IdentityType;
import com.bridatro.user.Role;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Used to build generic BridaTro Principals from Access Control Services
 * Identities and Logins.
 */
public class PrincipalFactory {
    
    private static final Logger LOG =
            Logger.getLogger(PrincipalFactory.class);
    

    /**
     * Builds identity using the Login of the authenticated Identity, without
     * assigning the Login's role.
     * @param authenticated its Login is used if it is an AuthenticatedIdentity
     * @param identity the Identity corresponding to the authenticated Identity or one of its descendants
     * @return all passed in identity info in a convenient format
     */
    public static com.bridatro.user.Identity buildApplicationIdentity(
            com.bridatro.acs.api.value.Identity authenticated,
            com.bridatro.acs.api.value.Identity identity) {

        LOG.log(Level.DEBUG, MessageFormat.format ("buildApplicationIdentity({0},{1})", authenticated, identity));

        Login login = null;
        if (authenticated instanceof AuthenticatedIdentity) {
            login = ((AuthenticatedIdentity) authenticated).getLogin();
        }

        return buildApplicationIdentity(identity, login, false);
    }

    /**
     * Builds acsIdentity using its own Login, if any, and assigns the
     * Login's role.
     * @param acsIdentity
     * @return all of acsIdentity's information in a convenient format.
     */
    public static com.bridatro.user.Identity buildApplicationIdentity
            (com.bridatro.acs.api.value.Identity acsIdentity) {

        LOG.log(Level.DEBUG, MessageFormat.format("buildApplicationIdentity({0})", acsIdentity));

        Login login = null;
        if (acsIdentity instanceof AuthenticatedIdentity) {
            login = ((AuthenticatedIdentity) acsIdentity).getLogin();
        }

        return buildApplicationIdentity(acsIdentity, login, true);
    }

    
    /**
     * Map an ACS Identity to an application Identity of the matching type,
     * collecting its roles from the Identity's and optionally the Login's
     * role property, plus the role implied by the type.
     * @param acsIdentity information to include in the result
     * @param login Login associated with the Identity if there is one
     * @param assignLoginRoles whether the Login's role is assigned
     * @return the built Identity; GuestImpl.getInstance() for guests
     */
    private static com.bridatro.user.Identity buildApplicationIdentity
            (com.bridatro.acs.api.value.Identity acsIdentity, Login login,
            boolean assignLoginRoles) {

        // note that IdentityType is BridaTro and DbType is replicated by ACS
        IdentityType type = mapAcsIdentityType(acsIdentity.getType());

        com.bridatro.user.Identity result = null;
        Set<Role> roles = new HashSet<Role>();

        // add the identity's role property
        addRole(roles, acsIdentity.getProperty("role"));

        String loginId = null;
        if (login != null) {

            loginId = login.getId();

            // add the login's role property
            if (assignLoginRoles) {
                addRole(roles, login.getProperty("role"));
            }
        }

        if (IdentityType.PERSON.equals(type)) {
            LOG.log(Level.DEBUG, "constructing a PersonImpl");
            roles.add(Role.Personal);
            result = new PersonImpl(acsIdentity.getId(),
                    acsIdentity.getName(),
                    acsIdentity.getProperties(),
                    loginId,
                    roles);
        }
        else if (IdentityType.INSTITUTION.equals(type)) {
            LOG.log(Level.DEBUG, "constructing an InstitutionImpl");
            roles.add(Role.Institutional);
            result = new InstitutionImpl(acsIdentity.getId(),
                    acsIdentity.getName(),
                    acsIdentity.getProperties(),
                    loginId,
                    roles);
        }
        else if (IdentityType.GUEST.equals(type)) {
            // don't bother constructing a new instance
            result = GuestImpl.getInstance();
        }
        else {
            LOG.log(Level.DEBUG, MessageFormat.format
                    ("constructing a DefaultIdentityImpl for type {0}", type));

            result = new DefaultIdentityImpl
                    (acsIdentity.getId(),
                    acsIdentity.getName(),
                    type,
                    acsIdentity.getProperties(),
                    loginId,
                    roles);
        }

        LOG.log(Level.DEBUG, MessageFormat.format("built an Identity with name [{0}], type [{1}], and roles {2}", result.getName(), result.getType(), result.getRoles()));

        return result;
    }


    /**
     * Map a role value from the user profile to enum Role. Role values must
     * correspond directly to enum values. Invalid role names will yield a
     * warning but not cause a failure.
     * @param roles set the role is added to
     * @param roleName role name, ignored if null
     */
    private static void addRole(Set<Role> roles, String roleName) {

        if (roleName != null) {
            try {
                roles.add(Role.roleValue(roleName));
            }
            catch (IllegalArgumentException e) {
                LOG.log(Level.WARN, MessageFormat.format("Role property value [{0}] is not recognised", roleName));
            }
        }
    }


    /**
     * Map from ACS representation to the application IdentityType.
     * @param dbType ACS identity type
     * @return portal IdentityType
     */
    private static IdentityType mapAcsIdentityType (String dbType) {

        // inconsistent ACS naming
        if ("GROUP".equals(dbType)) {
            return IdentityType.INSTITUTION;
        }

        // consistent ACS and BridaTro naming
        return IdentityType.valueOf(dbType);
    }

    public static Principal getUserPrincipal (Set<Principal> principals) {

        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, MessageFormat.format("getUserPrincipal({0})", principals));
        }

        Principal userPrincipal = null;
        IdentityType userType = null;

        for(Principal p : principals) {

            // only care about Identity Principals
            if(!(p instanceof com.bridatro.user.Identity)) {
                continue;
            }

            com.bridatro.user.Identity i = (com.bridatro.user.Identity)p;
            IdentityType t = i.getType();

            // Administrator is the highest level
            if(i.getRoles().contains(Role.Administrator)) {
                // make it the new user and finish here
                userPrincipal = p;
                userType = t;
                break;
            }

            // otherwise prefer Person over Institution over Guest
            if(t == IdentityType.PERSON && userType != IdentityType.PERSON) {
                userPrincipal = p;
                userType = t;
            }
            else if(t == IdentityType.INSTITUTION &&
                    userType != IdentityType.PERSON &&
                    userType != IdentityType.INSTITUTION) {

                userPrincipal = p;
                userType = t;
            }
            else if(t == IdentityType.GUEST && userPrincipal == null) {
                userPrincipal = p;
                userType = t;
            }
        }

        return userPrincipal;
    }

    
    /**
     * Only subclasses can instantiate this class.
     */
    protected PrincipalFactory() {
        // nothing to do
    }

}
