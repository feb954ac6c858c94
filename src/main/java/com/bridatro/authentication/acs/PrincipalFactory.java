package com.bridatro.authentication.acs;

import com.ingenta.acs.core.values.ACSIdentity;
import com.ingenta.acs.core.values.ACSLogin;
import com.ingenta.acs.core.values.ACSProperty;
import com.bridatro.authentication.login.user.GuestImpl;
import com.bridatro.authentication.login.user.InstitutionImpl;
import com.bridatro.authentication.login.user.PersonImpl;
import com.bridatro.user.Identity;
import com.bridatro.user.IdentityType;
import com.bridatro.user.Institution;
import com.bridatro.user.Person;
import com.bridatro.user.Role;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A class that builds {@link Identity} objects from ACS data.
 */
public class PrincipalFactory
    extends com.bridatro.accesscontrol.jaas.acs.PrincipalFactory {

    private static final Logger LOG = Logger.getLogger(PrincipalFactory.class);
    
    /**
     * Constructor.
     */
    private PrincipalFactory() {
        // empty
    }

    /**
     * Build an Identity object given an ACS Identity.
     * 
     * @param login the login that was validated
     * @param loginRoles roles associated with the validated login (may be {@code null})
     * @param identity the identity to map
     * 
     * @return an Identity
     */
    public static Identity buildIdentity(ACSLogin login, Set<Role> loginRoles, ACSIdentity identity) {
        IdentityType type = identityType(identity.getType());
        Identity i = null;

        Set<Role> roles = new HashSet<Role>();
        //  Add login role properties, if any have been supplied...
        if (loginRoles != null) {
            roles.addAll(loginRoles);
        }
        //  ...and add identity role property if it is present
        String value = (String) identity.getPropertyMap().get("role");
        if (value != null) {
            try {
                roles.add(Role.roleValue(value));
            } catch (IllegalArgumentException e) {
                LOG.log(Level.WARN, MessageFormat.format("Identity role property value [{0}] is not recognised", value));
            }
        }
        String loginId = (login == null) ? null : login.getId();
        
        if (IdentityType.PERSON.equals(type)) {
            LOG.log(Level.DEBUG, "constructing a PersonImpl");
            i = new PersonImpl(identity.getId(), identity.getName(), identity.getPropertyMap(), loginId, roles);
        } else if (IdentityType.INSTITUTION.equals(type)) {
            LOG.log(Level.DEBUG, "constructing an InstitutionImpl");
            i = new InstitutionImpl(identity.getId(), identity.getName(), identity.getPropertyMap(), loginId, roles);
        } else if (IdentityType.GUEST.equals(type)) {
            i = GuestImpl.getInstance();
        } else {
            LOG.log(Level.WARN, "unrecognised type: " + type);
        }

        if (LOG.isDebugEnabled() && i != null) {
            LOG.log(Level.DEBUG, MessageFormat.format("built an Identity with name [{0}], type [{1}], and roles {2}",
                i.getName(), i.getType(), i.getRoles()));
        }
        return i;
    }
    
    /**
     * Convert ACS identity type to BridaTro identity type.
     * 
     * @param dbType the type in the database
     * @return the type
     */
    private static IdentityType identityType(String dbType) {
        if ("PERSON".equals(dbType)) {
            return IdentityType.PERSONAL;
        } else if ("GROUP".equals(dbType)) {
            return IdentityType.INSTITUTION;
        } else if ("GUEST".equals(dbType)) {
            return IdentityType.GUEST;
        } else {
            return IdentityType.valueOf(dbType);
        }
    }
    
    /**
     * Helper method to add a role based on the contents of a property, if it contains a valid value.
     * @param roles a {@link Set} of {@link Role} instances
     * @param roleName the name
     */
    private static void addRole(Set<Role> roles, String roleName) {
        if (roleName != null) {
            try {
                roles.add(Role.roleValue(roleName));
            } catch (IllegalArgumentException e) {
                LOG.log(Level.WARN, MessageFormat.format("Role property value [{0}] is not recognised", roleName));
            }
        }
    }
    
    /**
     * Copy a Principal, setting the loginId value, if it is the correct type.
     * 
     * @param old the old Principal
     * @param newLoginId the new login value
     * 
     * @return a copy of the Principal
     */
    public static Principal copyPrincipal(Principal old, String newLoginId) {
        Principal p = null;
        if (old instanceof Identity) {
            Identity i = (Identity)old;
            IdentityType t = i.getType();
            if (IdentityType.PERSON.equals(t)) {
                p = new PersonImpl(((Person) i).getId(),
                    i.getName(), i.getProperties(), newLoginId, i.getRoles());
            } else if (IdentityType.INSTITUTION.equals(t)) {
                p = new InstitutionImpl(((Institution) i).getId(),
                    i.getName(), i.getProperties(), newLoginId, i.getRoles());
            } else if (IdentityType.GUEST.equals(t)) {
                p = old;
            } else {
                LOG.log(Level.WARN, MessageFormat.format("unrecognised identity type {0} - Principal not changed", i.getType()));
                p = old;
            }
        } else {
            p = old;
        }
        return p;
    }

    /**
     * Get the Role objects associated with an ACSLogin.
     * 
     * @param login the Login to use
     * @return a {@link Set} of {@link Role} objects, possibly empty
     */
    public static Set<Role> getRoles(ACSLogin login) {
        Set<ACSProperty> props = login.getProperties();
        Set<Role> roles = new HashSet<Role>();

        for (ACSProperty p : props) {
            if ("role".equals(p.getName())) {
                try {
                    roles.add(Role.roleValue(p.getValue()));
                } catch (IllegalArgumentException e) {
                    LOG.log(Level.WARN, MessageFormat.format("ignoring unrecognised role {0}", p.getValue()));
                }
            }
        }
        return roles;
    }
}
