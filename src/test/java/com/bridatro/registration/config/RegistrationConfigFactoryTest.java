/*
 * Checks which request fields the shipped registration configuration demands, by building a
 * registration delegate through RegistrationConfigFactory with servlet objects made from dynamic
 * proxies. The servlet context reads configuration files from src/main/webapp and keeps attributes
 * in a map; the session only hands back that context. The request answers parameters and
 * '@'-prefixed attributes from one map. A missing required field shows up as a
 * RegistrationException whose message names the field.
 */
package com.bridatro.registration.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridatro.registration.RegistrationException;
import com.bridatro.registration.delegate.RegistrationDelegate;
import com.bridatro.registration.delegate.RegistrationDelegateFactory;

import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * The fields the shipped registration configuration requires, as the registration handler's
 * delegate factory checks a request against it.
 */
public class RegistrationConfigFactoryTest {

    private static RegistrationDelegate delegate(String regType, String... params) throws Exception {
        // Builds the delegate with no extra login configuration.
        return delegate(regType, null, params);
    }

    /**
     * Builds the registration delegate for a request with the parameters (name, value, ...; a name
     * starting with "@" is a request attribute), with an extra login configuration if not null.
     */
    private static RegistrationDelegate delegate(String regType, RegistrationConfig extra, String... params)
            throws Exception {
        Map<String, String> parameters = new HashMap<String, String>();
        // Pairs are read as name then value, so params needs an even count.
        for (int i = 0; i < params.length; i += 2) {
            parameters.put(params[i], params[i + 1]);
        }
        Map<Object, Object> attributes = new HashMap<Object, Object>();
        ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
                new Class<?>[] {ServletContext.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getAttribute":
                        return attributes.get(args[0]);
                    case "setAttribute":
                        return attributes.put(args[0], args[1]);
                    // Reads the shipped files by a relative path, which resolves against the
                    // working directory, so tests must run from the project directory.
                    case "getResourceAsStream":
                        return new FileInputStream("src/main/webapp" + args[0]);
                    // Answered because returning null from an int method throws
                    // NullPointerException; every other method returns null, which suits only
                    // methods that return objects.
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return null;
                    }
                });
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
                new Class<?>[] {HttpSession.class},
                (proxy, method, args) -> "getServletContext".equals(method.getName()) ? context : null);
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
                HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getParameter":
                        return parameters.get(args[0]);
                    case "getAttribute":
                        // Request attributes live in the same map under '@' plus the name, e.g.
                        // '@updateACSAfterThirdParty'.
                        return parameters.get("@" + args[0]);
                    case "getSession":
                        return session;
                    default:
                        return null;
                    }
                });
        // Factory for the registration type in context 'i'; it reads its configuration files
        // through the context proxy.
        RegistrationDelegateFactory factory = new RegistrationConfigFactory(context).getRegistrationDelegateFactory(regType, "i");
        if (extra != null) {
            // Added to the factory's login list before the delegate is built, so createDelegate
            // checks it along with the shipped ones.
            factory.getLoginConfigs().add(extra);
        }
        return factory.createDelegate(request, true);
    }

    private static void assertRefused(String missing, String regType, String... params) throws Exception {
        try {
            delegate(regType, params);
            fail("registration without " + missing + " was accepted");
        } catch (RegistrationException e) {
            // The refusal message must name the missing field.
            assertTrue(e.getMessage(), e.getMessage().contains(missing));
        }
    }

    @Test
    public void createNeedsEmailUsernameAndPassword() throws Exception {
        assertRefused("email", "personal", "username", "pat2", "password", "secret");
        // a blank field counts as missing
        assertRefused("password", "personal", "email", "pat2@example.org", "username", "pat2", "password", "");
        RegistrationDelegate person = delegate("personal",
                "email", "pat2@example.org", "username", "pat2", "password", "secret");
        assertEquals("pat2@example.org", person.getIdentityAttributes().get("email"));
        // Exactly the username and password reach the login attributes.
        assertEquals(new HashSet<String>(Arrays.asList("username", "password")), person.getLoginAttributes().keySet());
    }

    @Test
    public void updateNeedsNoField() throws Exception {
        // neither the e-mail address nor the username and password a new registration needs
        RegistrationDelegate person = delegate("personal", "updateflag", "", "identityid", "pat", "firstname", "Patricia");
        // The request name firstname comes out as the attribute firstName.
        assertEquals("Patricia", person.getIdentityAttributes().get("firstName"));
        assertEquals(new HashMap<String, String>(), person.getLoginAttributes());
    }

    @Test
    public void updateSkipsAnOptionalLoginWithoutItsFields() throws Exception {
        // An optional update login whose referringurl field is never supplied; the delegate must
        // still be built.
        RegistrationConfig optional = new RegistrationConfig(RegistrationConfig.ActionType.update, false);
        optional.addField(new RegistrationField("referringurl", "referringURL", null, null, true, false), true);
        // an IP range added, and an external id after a third-party update
        RegistrationDelegate inst = delegate("institutional", optional, "updateflag", "", "identityid", "uni",
                "authupdate", "true", "newipaddress", "10.9.9.*");
        // The newipaddress parameter comes out as newIpAddress.
        assertEquals("10.9.9.*", inst.getLoginAttributes().get("newIpAddress"));
        inst = delegate("institutional", optional, "updateflag", "", "identityid", "uni", "thirdpartyid", "t1",
                "externalid", "ext-9", "@updateACSAfterThirdParty", "true", "@updateACSInstAuthExternalId", "true");
        assertEquals("ext-9", inst.getLoginAttributes().get("externalId"));
    }
}
