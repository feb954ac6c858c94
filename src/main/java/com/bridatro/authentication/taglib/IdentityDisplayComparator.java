/*
 * Orders identities for display. The subject's user principal always comes first. Identities of
 * the same type are ordered by name, PERSON comes before any other type, and INSTITUTION comes
 * before the remaining types.
 */
package com.bridatro.authentication.taglib;

import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Identity;
import com.bridatro.user.IdentityType;

import java.security.Principal;
import java.util.Comparator;

class IdentityDisplayComparator implements Comparator<Identity> {
    /**
     * Stays null when the subject is null or its user principal is not an Identity, and then no
     * identity is moved to the front.
     */
    private Identity primary = null;

    IdentityDisplayComparator(AuthenticatedSubject subject) {
        if (subject != null) {
            Principal p = subject.getUserPrincipal();
            if (p instanceof Identity) {
                primary = (Identity) p;
            }
        }
    }

    public int compare(Identity id1, Identity id2) {
        if (id1 == id2) {
            return 0;
        }

        // the user principal of the subject always goes first
        if (primary != null) {
            if (primary.equals(id1)) {
                return -1;
            } else if (primary.equals(id2)) {
                return 1;
            }
        }

        IdentityType t1 = id1.getType();
        IdentityType t2 = id2.getType();

        // equal types => sort by name
        if (t1 == t2) {
            // Names compare case-sensitively with String.compareTo, so for example "Zeta" sorts
            // before "alpha".
            return id1.getName().compareTo(id2.getName());
        }

        // for human-eye comfortability, PERSONs go before non-PERSONs
        if (IdentityType.PERSON.equals(t1)) {
            return -1;
        }
        if (IdentityType.PERSON.equals(t2)) {
            return 1;
        }

        // then go the rest
        return (t1 == IdentityType.INSTITUTION) ? -1 : 1;
    }
}
