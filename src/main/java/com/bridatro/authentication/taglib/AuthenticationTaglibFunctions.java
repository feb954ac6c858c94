package com.bridatro.authentication.taglib;

import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Identity;
import com.bridatro.user.Role;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.jsp.PageContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A collection of JSP functions for authentication purposes. The functions obtain different kinds of
 * {@linkplain Identity principal collections} of the {@linkplain AuthenticatedSubject authenticated subject}
 * available in the session context.
 */
public class AuthenticationTaglibFunctions {
    private static final Logger LOG = Logger.getLogger(AuthenticationTaglibFunctions.class);

    // no instances
    private AuthenticationTaglibFunctions() {}

    /**
     * Returns all identities associated with the authenticated subject and stored in the specified session context.
     * The result collection is sorted according to rules of {@link IdentityDisplayComparator}:
     * <ol>
     * <li>
     * the primary identity is moved to the top of the list;
     * </li>
     * <li>
     * the identities are ordered by the {@linkplain IdentityType identity type}, {@link IdentityType#PERSON person(s)}
     * are first, then {@link IdentityType#INSTITUTION institutions} and then the other types;
     * </li>
     * <li>
     * for all identities of the same type, the alphabetical order is respected.
     * </li>
     * </ol>
     *
     * @param ctx
     * the JSP context of the page
     *
     * @return
     * a sorted collection of all identities associated with the authenticated user
     */
    public static Collection<Identity> allIdentities(PageContext ctx) {
        // Throws if the session holds no authenticated subject, because the subject is used
        // without a null check.
        LOG.log(Level.DEBUG, "allIdentities(...)");

        AuthenticatedSubject subject = AuthenticatedSubject.getAuthenticatedSubject(ctx.getSession());
        Collection<Identity> allIdentities = subject.getIdentities();

        return sortIdentitiesForDisplay(subject, allIdentities);
    }

    /**
     * Similar as {@link #allIdentities(PageContext)}, but returns only those identities that are visible.
     *
     * The identitity {@code id} is visible, if the user is an administrator in it or if it is not marked
     * with a property {@code hidden}.
     *
     * @param ctx
     * the JSP context of the page
     *
     * @return
     * a sorted collection of identities associated with the authenticated user that are visible by him or her
     *
     * @see #allIdentities(PageContext)
     */
    public static Collection<Identity> visibleIdentities(PageContext ctx) {
        LOG.log(Level.DEBUG, "visibleIdentities(...)");

        AuthenticatedSubject subject = AuthenticatedSubject.getAuthenticatedSubject(ctx.getSession());
        Collection<Identity> allIdentities = subject.getIdentities();
        List<Identity> visibleIdentities = new ArrayList<Identity>();
        for (Identity id : allIdentities) {
            // An administrator of the identity sees it even when it is marked hidden. For anyone
            // else, a missing property counts as not hidden, because isTrue returns false for
            // null.
            if (subject.isUserInRole(Role.Administrator, id)) {
                visibleIdentities.add(id);
            } else if (!isTrue(id.getProperty("hidden"))) {
                visibleIdentities.add(id);
            }
        }

        return sortIdentitiesForDisplay(subject, visibleIdentities);
    }

    /**
     * Returns a web deployable identifier of an identity. The process of deployablization involves replacing of
     * characters <em>@</em> and <em>:</em> by <em>__</em> and <em>--</em> correspondingly.
     *
     * @param identity
     * an identity whose deployable data are requested
     *
     * @return
     * a deployable representation of an identity
     */
    public static String webIdentifier(Identity identity) {
        // replaceAll takes a regular expression, but ':' and '@' have no special meaning in one.
        // For example, "user@host:1" becomes "user__host--1".
        String value = identity.getName();
        return value
                .replaceAll(":", "--")
                .replaceAll("@", "__");
    }

    // **************************************
    // PRIVATE HELPER METHODS
    // **************************************

    private static List<Identity> sortIdentitiesForDisplay(AuthenticatedSubject subject, Collection<Identity> unsorted) {
        // Sorts a copy, so the caller's collection keeps its order. Collections.sort is stable, so
        // identities the comparator treats as equal keep their input order.
        List<Identity> list = new ArrayList<Identity>();
        list.addAll(unsorted);
        Collections.sort(list, new IdentityDisplayComparator(subject));
        // The guard skips building the formatted list string when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, MessageFormat.format("sorted identities: {0}", list));
        }

        return list;
    }

    /**
     * Case-insensitive. Null and any other text, such as "1" or "false", give false; "YES" and
     * "On" give true.
     */
    private static boolean isTrue(String value) {
        return "true".equalsIgnoreCase(value)
            || "yes".equalsIgnoreCase(value)
            || "y".equalsIgnoreCase(value)
            || "on".equalsIgnoreCase(value);
    }
}
