/*
 * Checks what a fresh browser's session gets with no explicit sign-in: the guest and uni by IP
 * address, uni by a matching Referer, and the identity named in a signed link. It also checks how
 * LoginCallbackHandler turns an Accept-Language value into a country code. ACTIVE is the regex
 * Browser uses to read the active sign-in from a page.
 */
package com.bridatro.authentication.web;

import static com.bridatro.test.Browser.ACTIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.bridatro.accesscontrol.jaas.acs.PrincipalFactory;
import com.bridatro.authentication.link.AuthenticatedLinkGenerator;
import com.bridatro.authentication.login.callback.CountryCodeCallback;
import com.bridatro.authentication.login.callback.LoginCallbackHandler;
import com.bridatro.test.Browser;
import com.bridatro.test.Browser.Page;
import com.bridatro.test.WebAppServer;
import com.ingenta.servlet.HandlerRequest;

import stubs.acs.StoreIdentityService;

/**
 * A new session gets a subject, and the implicit sign-ins of the filter; the country code of the
 * request.
 */
public class ImplicitSignInTest {

    private final WebAppServer app = WebAppServer.get();

    @Test
    public void firstVisitSignsInGuestAndInstitutionByIpAddress() {
        Page p = app.browser().get("/status.jsp");
        assertEquals(200, p.status);
        assertTrue(p.text().contains("Sign-in guest (logins)"));
        assertTrue(p.text().contains("Sign-in uni (logins login-uni-ip)"));
        // Of the two implicit sign-ins, the IP sign-in of uni is the active one.
        assertEquals("uni", p.find(ACTIVE));
    }

    @Test
    public void externalRefererSignsInByReferer() {
        Browser b = app.browser();
        // A first request opens the session, and the Referer is sent on a later request of that
        // same session.
        b.get("/");
        assertTrue(b.get("/status.jsp", "Referer", "http://library.example.edu/ejournals").text()
                .contains("Sign-in uni (logins login-uni-referer)"));
        // another site refers
        assertFalse(app.browser().get("/status.jsp", "Referer", "http://library.example.org/").text()
                .contains("login-uni-referer"));
    }

    @Test
    public void signedLinkSignsInTheIdentityItNames() throws Exception {
        // The link is built for the identity newcust as held by StoreIdentityService, and it
        // targets /status.jsp.
        String link = new AuthenticatedLinkGenerator().generatelink(
                PrincipalFactory.buildApplicationIdentity(new StoreIdentityService().getIdentity("newcust")),
                "/status.jsp").getAsString();
        assertEquals("newcust", app.browser().get(link).find(ACTIVE));
        // a wrong signature
        Page p = app.browser().get(link.replace("signature=", "signature=0"));
        assertEquals("uni", p.find(ACTIVE));
        assertFalse(p.text().contains("newcust"));
    }

    @Test
    public void countryCodeIsTheRegionOfTheFirstAcceptedLanguage() throws Exception {
        // Every method of this proxy request returns an enumeration holding the single value
        // "en-US,en;q=0.9". The test therefore holds only while the handler reads the value
        // through a method that returns an Enumeration, such as getHeaders.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class },
            (proxy, method, args) -> Collections.enumeration(Collections.singleton("en-US,en;q=0.9")));
        CountryCodeCallback cb = new CountryCodeCallback();
        new LoginCallbackHandler(HandlerRequest.getInstance(request), null).handle(new Callback[] { cb });
        // The first language is "en-US", so its region "US" is the country code.
        assertEquals("US", cb.getCountryCode());
    }
}
