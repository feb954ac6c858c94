/*
 * Tag that exposes the session's active sign-in to its body as page attributes, using the
 * attribute names declared in SignInsTag. doStartTag sets the principal, the sign-in id and three
 * permission flags, and doEndTag removes all of them. When there is no subject or no active
 * sign-in nothing is set, but the body is still included.
 */
package com.bridatro.authentication.taglib;

import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.AuthenticationFeature;
import com.bridatro.user.Guest;
import com.bridatro.user.SignIn;

import java.security.Principal;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MainIdentityTag extends TagSupport {
    private static final Logger LOG = Logger.getLogger(MainIdentityTag.class);

    @Override
    public int doStartTag() {
        LOG.log(Level.DEBUG, "doStartTag");

        AuthenticatedSubject subject = AuthenticatedSubject.getAuthenticatedSubject(pageContext.getSession());

        SignIn signIn = null;
        if (subject != null) {
            signIn = subject.getActiveSignIn();
        }
        // The subject cannot be null inside this block, because signIn is only assigned when the
        // subject exists.
        if (signIn != null) {
            Principal p = signIn.getUserPrincipal();
            pageContext.setAttribute(SignInsTag.USER_PRINCIPAL, p);
            pageContext.setAttribute(SignInsTag.ID, signIn.getId());
            pageContext.setAttribute(SignInsTag.PWD_CHANGE, subject.hasFeature(p, AuthenticationFeature.ChangePassword));
            // Unlike SignInsTag.isSignOutAllowed, this tests whether the principal is a Guest
            // object rather than checking an identity type.
            pageContext.setAttribute(SignInsTag.SIGN_OUT, !(p instanceof Guest));
            pageContext.setAttribute(SignInsTag.DEREGISTER, SignInsTag.isDeregisterAllowed(p, subject));
        }

        return TagSupport.EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        LOG.log(Level.DEBUG, "doEndTag");

        pageContext.removeAttribute(SignInsTag.USER_PRINCIPAL);
        pageContext.removeAttribute(SignInsTag.ID);
        pageContext.removeAttribute(SignInsTag.PWD_CHANGE);
        pageContext.removeAttribute(SignInsTag.SIGN_OUT);
        pageContext.removeAttribute(SignInsTag.DEREGISTER);

        return super.doEndTag();
    }
}
