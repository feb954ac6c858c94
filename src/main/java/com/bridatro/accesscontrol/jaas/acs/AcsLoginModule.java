package com.bridatro.accesscontrol.jaas.acs;

import com.bridatro.accesscontrol.jaas.ApplicationContextCallback;
import com.bridatro.accesscontrol.jaas.acs.auth.AcsAuthenticator;
import com.bridatro.accesscontrol.jaas.acs.auth.AssertionAcsAuthenticator;
import com.bridatro.accesscontrol.jaas.acs.auth.IPv4AddressAcsAuthenticator;
import com.bridatro.accesscontrol.jaas.acs.auth.RefererAcsAuthenticator;
import com.bridatro.accesscontrol.jaas.acs.auth.UsernamePasswordAcsAuthenticator;
import com.bridatro.accesscontrol.jaas.acs.inf.AcsReasoner;
import com.bridatro.acs.api.value.IdentityState;
import com.bridatro.authentication.login.AbstractLoginModule;
import com.bridatro.authentication.login.LoginModuleConstants;
import com.bridatro.authentication.login.callback.CountryCodeCallback;
import com.bridatro.authentication.login.callback.IPAddressCallback;
import com.bridatro.authentication.login.callback.RefererCallback;
import com.bridatro.authentication.login.callback.SignInCallback;
import com.bridatro.authentication.login.callback.SignedLinkCallback;
import com.bridatro.spring.util.SpringHelper;
import com.bridatro.user.Identity;
import com.bridatro.user.SignIn;

import java.net.InetAddress;
import java.net.URI;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * A JAAS LoginModule implementation backed by Access Control Services. It
 * collects credentials from its configured JAAS Callbacks; asserts the
 * credentials using its set of registered Authenticators; and infers
 * further Identities using its set of Reasoners. The logged in Subject is
 * assigned BridaTro Identity Principals built from the asserted and inferred
 * Identities, plus a user Principal chosen from them by
 * PrincipalFactory.getUserPrincipal().
 *
 * The callbacks, authenticators and reasoners are looked up as Spring beans
 * named <tt>callbacks</tt>, <tt>authenticators</tt> and <tt>reasoners</tt>
 * within a namespace. The namespace defaults to <tt>accesscontrol.jaas</tt>,
 * but you can override it using a <tt>beanNamespace</tt> option on the JAAS
 * Configuration entry for the AcsLoginModule.
 *
 * @see com.bridatro.authentication.login.AbstractLoginModule
 */
public class AcsLoginModule
        extends AbstractLoginModule
        implements LoginModule {

    private static final Logger LOG =
            Logger.getLogger(AcsLoginModule.class);

    // options extending those from AbstractLoginModule
    private static final String BEAN_NAMESPACE_OPTION = "beanNamespace";
    private static final String FAILED_LOGIN_OPTION = "failedLoginMessage";

    // default property namespace which can be overridden using the
    // beanNamespace option
    private static final String DEFAULT_BEAN_NAMESPACE = "accesscontrol.jaas";

    // optional bean, must be a Collection<Callback>
    private static final String CALLBACKS_BEAN_NAME = "callbacks";

    // optional bean, must be a List<AcsAuthenticator>
    private static final String AUTHENTICATORS_BEAN_NAME = "authenticators";

    // optional bean, must be a List<AcsReasoner>
    private static final String REASONERS_BEAN_NAME = "reasoners";

    private PasswordCredential _password;

    // collection of callbacks, populated through Spring
    private String beanNamespace = null;
    private Collection<Callback> callbacks = new ArrayList<Callback>();

    // populated by Spring
    private List<AcsAuthenticator> authenticators = new ArrayList<AcsAuthenticator>();

    // populated by Spring
    private List<AcsReasoner> reasoners = new ArrayList<AcsReasoner>();

    // collected from callbacks to submit to the authenticators
    private Map<String, String> credentials = new HashMap<String, String>();

    // set by login()
    private boolean authenticated = false;

    // set by login()
    private Set<Principal> principals = Collections.emptySet();
    private Principal userPrincipal = null;


    /** 
     * Nothing to clean up.
     */
    @Override
    protected void clean() {
    }

    @Override
    public boolean login()
            throws LoginException {
        LOG.log(Level.DEBUG, "login()");

        // obtain the Spring ApplicationContext through a callback and inject
        // the Callbacks, Authenticators and Reasoners from it
        ApplicationContextCallback springcb = new ApplicationContextCallback();
        invoke(springcb);
        injectFromApplicationContext(springcb.getApplicationContext());

        // invoke the Callbacks, collect credentials, and authenticate
        invoke(callbacks);
        for(Callback cb : callbacks) {
            extractCredentials(cb);
        }
        authenticated = authenticate();

        // if authenticated, process asserted and inferred Identities
        if(authenticated) {
            buildPrincipals();

            if (LOG.isDebugEnabled()) {
                LOG.log(Level.DEBUG, MessageFormat.format("principals from ACS: {0}", principals));
            }

            // publish the principals in the shared state
            @SuppressWarnings("unchecked")
            Set<Principal> allPrincipals = (Set<Principal>) sharedState.get(LoginModuleConstants.SHARED_PRINCIPALS);
            if (allPrincipals == null) {
                allPrincipals = new HashSet<Principal>();
                sharedState.put(LoginModuleConstants.SHARED_PRINCIPALS, allPrincipals);
            }
            allPrincipals.addAll(principals);

            // publish the UserPrincipal in the shared state
            if (userPrincipal == null) {
                LOG.log(Level.DEBUG, "No UserPrincipal");
            }
            else {
                LOG.log(Level.DEBUG, MessageFormat.format("setting UserPrincipal: {0}", userPrincipal.getName()));
                sharedState.put(LoginModuleConstants.SHARED_USER_PRINCIPAL, userPrincipal);
            }
            allPrincipals.addAll(inferPrincipals());
        }

        // note that authenticated may be false
        return authenticated;
    }

    @Override
    protected boolean isAuthenticated() {
        return authenticated;
    }

    @Override
    protected Set<Principal> getPrincipals() {
        return Collections.unmodifiableSet(principals);
    }

    /**
     * Overriding abort() to display the configured failed login message to
     * the LoginModule's UI.
     */
    @Override
    public boolean abort()
            throws LoginException {

        LOG.log(Level.DEBUG, "abort");

        // if this module yielded no principals and a password was supplied,
        // display the failed login message
        if(principals.isEmpty() && _password != null) {

            String msg = getOption(FAILED_LOGIN_OPTION, null);
            if (msg != null) {
            Callback cb = new TextOutputCallback
                    (TextOutputCallback.ERROR, msg);
            invoke(cb);
            }
        }

        return super.abort();
    }


    ////////////////////////////////////////////////////////////////////////////
    // private helper methods                                                 //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Using a Spring bean name as a key into the ApplicationContext,
     * inject the collections of Callbacks, Authenticators, and Reasoners into
     * this LoginModule.
     * @param ctx the ApplicationContext to look the beans up in
     */
    private void injectFromApplicationContext(ApplicationContext ctx) {
        LOG.log(Level.DEBUG, MessageFormat.format("injectFromApplicationContext({0})", ctx));

        // namespace is used to create fully qualified bean names
        beanNamespace = getOption(BEAN_NAMESPACE_OPTION, DEFAULT_BEAN_NAMESPACE) + ".";

        SpringHelper h = new SpringHelper(ctx);

        @SuppressWarnings("unchecked")
        Collection<Callback> callbacks =
                (Collection<Callback>)h.getSpringBean
                (beanNamespace + CALLBACKS_BEAN_NAME, Collection.class);
        if(callbacks != null) {
            this.callbacks.addAll(callbacks);
        }

        List<AcsAuthenticator> auth = (List<AcsAuthenticator>) h.getSpringBean
                (beanNamespace + AUTHENTICATORS_BEAN_NAME, List.class);
        if(auth != null) {
            authenticators.addAll(auth);
        }

        List<AcsReasoner> res = (List<AcsReasoner>) h.getSpringBean
                (beanNamespace + REASONERS_BEAN_NAME, List.class);
        if(res != null) {
            reasoners.addAll(res);
        }
    }

    private void extractCredentials(Callback cb) {

        if(cb instanceof NameCallback) {
            credentials.put(UsernamePasswordAcsAuthenticator.USERNAME, ((NameCallback) cb).getName());
        }
        else if(cb instanceof PasswordCallback) {
            credentials.put(UsernamePasswordAcsAuthenticator.PASSWORD, new String(((PasswordCallback) cb)
                    .getPassword()));
            _password = new PasswordCredential(String.valueOf(credentials.get(UsernamePasswordAcsAuthenticator.USERNAME)), ((PasswordCallback) cb).getPassword());
        }
        else if(cb instanceof IPAddressCallback) {
            InetAddress ip = ((IPAddressCallback) cb).getInetAddress();
            if(ip != null)
                credentials.put(IPv4AddressAcsAuthenticator.IP_ADDRESS, ip.getHostAddress());
        }
        else if(cb instanceof RefererCallback) {
            URI ref = ((RefererCallback) cb).getReferer();
            if(ref != null)
                credentials.put(RefererAcsAuthenticator.REFERER, ref.toString().toLowerCase());
        }
        else if(cb instanceof SignedLinkCallback) {
            extractCredentials((SignedLinkCallback) cb);
        }
        else if (cb instanceof SignInCallback) {
            extractCredentials((SignInCallback) cb);
        }
        else if (cb instanceof CountryCodeCallback) {
            credentials.put("country",
                    ((CountryCodeCallback) cb).getCountryCode());
        }
    }

    private void extractCredentials(SignedLinkCallback cb) {
        credentials.put("SignedLinkPath", cb.getURI());
        credentials.put("SignedLinkOriginator", cb.getOriginator());
        credentials.put("SignedLinkIdentity", cb.getIdentity());
        credentials.put("SignedLinkTimestamp", cb.getTimestamp());
        credentials.put("SignedLinkSignature", cb.getSignature());
        credentials.put("SignedLinkUserName", cb.getUsername());
    }

    private void extractCredentials(SignInCallback cb) {
        StringBuilder sb = new StringBuilder();
        SignIn s = cb.getSignIn();
        for (Principal p : s.getPrincipals()) {
            if (p instanceof Identity) {
                Identity i = (Identity) p;
                String loginId = i.getLoginId();
                if (loginId != null) {
                    String asserted =
                            AssertionAcsAuthenticator.constructAssertion
                            (i.getId(), loginId);
                    sb.append(asserted);
                }
            }
        }
        if (sb.length() > 0) credentials.put(AssertionAcsAuthenticator.ASSERTED, sb.toString());
    }

    private boolean authenticate() throws LoginException {

        LOG.log(Level.DEBUG, "authenticate()");

        for (AcsAuthenticator acs : authenticators)  {
            acs.login(credentials);
        }

        // forcefully authenticated
        return true;
    }

    private void buildPrincipals() {
        principals = new HashSet<Principal>();
        for (AcsAuthenticator acs : authenticators) {
            for (com.bridatro.acs.api.value.Identity i : acs.getIdentities()) {
                principals.add(PrincipalFactory.buildApplicationIdentity(i));
            }
        }
        userPrincipal = PrincipalFactory.getUserPrincipal(principals);
    }

    private Set<Principal> inferPrincipals() {

        LOG.log(Level.DEBUG, "inferPrincipals()");

        // used to build a set containing all Identities that have been asserted
        Set<com.bridatro.acs.api.value.Identity> asserted =
                new HashSet<com.bridatro.acs.api.value.Identity>();
        
        for (AcsAuthenticator acs : authenticators) {
            asserted.addAll(acs.getIdentities());
        }

        // used to build an expanding set of both Identities that have been
        // asserted and Identities that have been inferred
        Set<com.bridatro.acs.api.value.Identity> all =
                new HashSet<com.bridatro.acs.api.value.Identity>(asserted);

        for (AcsReasoner acs : reasoners) {

            try {
                for (com.bridatro.acs.api.value.Identity inferred :
                        acs.getInferredIdentities(all)) {

                    // skip users that are not enabled or not yet activated
                    if (!IdentityState.ENABLED.equals(inferred.getState())) {
                        LOG.log(Level.DEBUG, MessageFormat.format
                                ("disallow login for non-enabled user {0}",
                                inferred));
                        continue;
                    }
                    String v = inferred.getProperty("autoRegistration");
                    if (v != null) {
                        LOG.log(Level.DEBUG, MessageFormat.format
                                ("disallow login for non-activated user {0}",
                                inferred));
                        continue;
                    }
                    all.add(inferred);
                }
            }
            catch (LoginException e) {
                LOG.log(Level.WARN, "unable to infer additional principals", e);
            }
        }

        // remove things that were originally asserted
        all.removeAll(asserted);

        // build the corresponding collection of Principals
        Set<Principal> p = new HashSet<Principal>();
        for (com.bridatro.acs.api.value.Identity i : all) {
            p.add(PrincipalFactory.buildApplicationIdentity(i));
        }
        principals.addAll(p);
        return Collections.unmodifiableSet(p);
    }
}
