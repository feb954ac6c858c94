/*
 * Loops its body over every sign-in of the session's authenticated subject and publishes page
 * attributes for each one: row parity, id, time, principal, the sign-in's principals and
 * permission flags. doStartTag captures the subject, the active sign-in and an iterator,
 * doAfterBody advances it through setNextValues, and doEndTag writes the buffered output and
 * removes every attribute. The package-visible permission helpers and the attribute name constants
 * are also used by MainIdentityTag.
 */
package com.bridatro.authentication.taglib;

import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.AuthenticationFeature;
import com.bridatro.user.Identity;
import com.bridatro.user.IdentityType;
import com.bridatro.user.Role;
import com.bridatro.user.SignIn;

import java.io.IOException;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SignInsTag extends BodyTagSupport {
    public static final String ODD_EVEN = "oddOrEven";
    public static final String ID       = "uniqueId";

    public static final String USER_PRINCIPAL = "mainIdentity";
    public static final String TIME = "signInTime";
    public static final String ACTIVE = "isActiveSignIn";
    public static final String SWITCH = "canSwitchTo";
    public static final String PWD_CHANGE = "canChangePassword";
    public static final String SIGN_OUT = "canSignOut";
    public static final String DEREGISTER = "canDeregister";
    public static final String IDENTITIES = "signInIdentities";

    /**
     * Passed to toArray so that the result is typed Principal[].
     */
    private static final Principal[] EMPTY_PRINCIPAL_ARRAY = new Principal[0];
    private static final Logger LOG = Logger.getLogger(SignInsTag.class);

    private AuthenticatedSubject subject = null;
    private SignIn active = null;
    private Iterator<SignIn> iter = null;
    /**
     * Parity of the last published row; false before the first row.
     */
    private boolean isOdd = false;

    // ************************************
    // SHARED HELPER METHODS
    // ************************************

    static boolean isDeregisterAllowed(Principal p, AuthenticatedSubject subject) {
        boolean allow = false;
        if (p instanceof Identity) {
            Identity i = (Identity) p;
            // Allowed for PERSON identities, or where the subject is Administrator for that
            // identity. A principal that is not an Identity is never allowed.
            allow = IdentityType.PERSON.equals(i.getType()) || subject.isUserInRole(Role.Administrator, i);
        }

        return allow;
    }

    static boolean isSwitchToAllowed(Principal p, AuthenticatedSubject subject) {
        boolean allow = false;
        if (p instanceof Identity) {
            Identity i = (Identity) p;
            // Same rule as isDeregisterAllowed; setNextValues also requires the sign-in to be
            // inactive.
            allow = IdentityType.PERSON.equals(i.getType()) || subject.isUserInRole(Role.Administrator, i);
        }

        return allow;
    }

    static boolean isSignOutAllowed(Principal p) {
        // Starts as true, so principals that are not Identity objects may sign out and only GUEST
        // identities may not.
        boolean allow = true;
        if (p instanceof Identity) {
            Identity i = (Identity) p;
            allow = !IdentityType.GUEST.equals(i.getType());
        }

        return allow;
    }

    // ************************************
    // ACCESSIBLE METHODS
    // ************************************

    @Override
    public int doStartTag() throws JspException {
        LOG.log(Level.DEBUG, "doStartTag");

        subject = AuthenticatedSubject.getAuthenticatedSubject(pageContext.getSession());
        if (subject == null) {
            // With no subject the empty iterator makes setNextValues return SKIP_BODY, so the body
            // is skipped.
            Set<SignIn> empty = Collections.emptySet();
            iter = empty.iterator();
        } else {
            active = subject.getActiveSignIn();
            SignIn[] signIns = subject.getSignIns();
            iter = Arrays.asList(signIns).iterator();

        }

        BodyContent body = getBodyContent();
        if (body != null) {
            body.clearBody();
        }
        isOdd = false;

        return setNextValues(true);
    }

    @Override
    public int doAfterBody() throws JspException {
        LOG.log(Level.DEBUG, "doAfterBody");

        return setNextValues(false);
    }

    @Override
    public int doEndTag() throws JspException {
        LOG.log(Level.DEBUG, "doEndTag");

        try {
            BodyContent body = getBodyContent();
            if (body != null) {
                body.writeOut(pageContext.getOut());
            }
        } catch (IOException e) {
            JspTagException jspe = new JspTagException("exception writing output");
            jspe.initCause(e);
            throw jspe;
        }

        pageContext.removeAttribute(ODD_EVEN);
        pageContext.removeAttribute(ID);
        pageContext.removeAttribute(TIME);
        pageContext.removeAttribute(USER_PRINCIPAL);
        pageContext.removeAttribute(IDENTITIES);
        pageContext.removeAttribute(ACTIVE);
        pageContext.removeAttribute(SWITCH);
        pageContext.removeAttribute(SIGN_OUT);
        pageContext.removeAttribute(PWD_CHANGE);
        pageContext.removeAttribute(DEREGISTER);

        return BodyTagSupport.EVAL_PAGE;
    }

    // ************************************
    // PRIVATE HELPER METHODS
    // ************************************

    private int setNextValues(boolean first) {
        boolean b = iter.hasNext();

        if (b) {
            SignIn signIn = iter.next();

            // Toggling before publishing gives row 1 "odd", row 2 "even" and row 3 "odd".
            isOdd = !isOdd;
            pageContext.setAttribute(ODD_EVEN, isOdd ? "odd" : "even");

            pageContext.setAttribute(ID, signIn.getId());
            pageContext.setAttribute(TIME, new Date(signIn.getTime()));

            // is active
            boolean isActive = signIn.equals(active);
            pageContext.setAttribute(ACTIVE, isActive);

            Principal p = signIn.getUserPrincipal();
            pageContext.setAttribute(USER_PRINCIPAL, p);

            // The active sign-in is never offered as a switch target, whatever its principal.
            pageContext.setAttribute(SWITCH, !isActive && isSwitchToAllowed(p, subject));
            pageContext.setAttribute(SIGN_OUT, isSignOutAllowed(p));
            // Here the sign-in itself is asked about password change, while MainIdentityTag asks
            // the subject with the principal.
            pageContext.setAttribute(PWD_CHANGE, signIn.hasFeature(AuthenticationFeature.ChangePassword));
            pageContext.setAttribute(DEREGISTER, isDeregisterAllowed(p, subject));

            // Exposed as a Principal array built from the sign-in's principal collection.
            pageContext.setAttribute(IDENTITIES, signIn.getPrincipals().toArray(EMPTY_PRINCIPAL_ARRAY));
        }

        // As in SignInMethodsTag, first selects the return code allowed from doStartTag rather
        // than the one from doAfterBody.
        return b ? (first ? BodyTagSupport.EVAL_BODY_BUFFERED : BodyTagSupport.EVAL_BODY_AGAIN) :
            BodyTagSupport.SKIP_BODY;
    }
}
