/*
 * Reads the class path registration file once per class loader into two static maps keyed by type
 * name, then answers lookups from them. The first constructor call runs load(); every getter maps
 * the request's type through typeName() and reads the maps. getRegistrationDelegateFactory joins
 * the identity and login lookups with the matching IdentityType. A failed read leaves the maps
 * null, so the next construction tries again.
 */
package com.bridatro.registration.config;

import com.bridatro.registration.RegistrationException;
import com.bridatro.registration.delegate.RegistrationDelegateFactory;
import com.bridatro.user.IdentityType;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gives the registration field configuration of a registration type ("personal" or
 * "institutional"; anything else counts as "personal") and user context.
 * <p>
 * The configuration is the class path resource /registration-config.xml, read once:
 * <pre>
 * &lt;registration&gt;
 *   &lt;type name="personal"&gt;
 *     &lt;identity&gt; field... &lt;/identity&gt;
 *     &lt;login action="create|update|all" required="true|false"&gt; field... &lt;/login&gt;
 *   &lt;/type&gt;
 * &lt;/registration&gt;
 * field: &lt;field input="parameter" property="property" [required="true"] [default="value"]
 *               [validator="class name"] [acs="false"] [copyWithoutConversion="true"]/&gt;
 * </pre>
 * The same fields serve every user context.
 */
public class RegistrationConfigFactory {

    private static final Logger LOG = Logger.getLogger(RegistrationConfigFactory.class);

    private static final String CONFIG_FILE = "/registration-config.xml";

    private static final String INSTITUTIONAL = "institutional";

    private static final String PERSONAL = "personal";

    /** Identity configuration by registration type; null until the file has been read. */
    private static Map<String, RegistrationConfig> identityConfigs = null;

    /** Login configurations by registration type, in file order. */
    private static Map<String, Set<RegistrationConfig>> loginConfigs = null;

    /**
     * @param context the web application (the configuration is read from the class path)
     */
    public RegistrationConfigFactory(ServletContext context) throws RegistrationException {
        // Later instances return at once from load() because identityConfigs is already set.
        load();
    }

    public RegistrationDelegateFactory getRegistrationDelegateFactory(String regType, String userCtx)
            throws RegistrationException {
        // Uses the same case-insensitive test as typeName(), so the IdentityType and the
        // configuration lookups always agree.
        IdentityType type = INSTITUTIONAL.equalsIgnoreCase(regType) ? IdentityType.INSTITUTION : IdentityType.PERSONAL;
        return new RegistrationDelegateFactory(type, userCtx, getIdentityRegistrationConfig(regType),
                getLoginRegistrationConfig(regType, userCtx));
    }

    public RegistrationConfig getIdentityRegistrationConfig(String regType) throws RegistrationException {
        String name = typeName(regType);
        RegistrationConfig config = identityConfigs.get(name);
        // A type with no identity element lands here, since load() only puts an identity entry
        // when one is present.
        if (config == null) {
            throw new RegistrationException(MessageFormat.format("no identity fields configured for registration type {0}", name));
        }
        return config;
    }

    /**
     * @return the login configurations of the type, in file order
     */
    public Set<RegistrationConfig> getLoginRegistrationConfig(String regType, String userCtx)
            throws RegistrationException {
        String name = typeName(regType);
        Set<RegistrationConfig> configs = loginConfigs.get(name);
        // A type present in the file always has an entry, possibly an empty set when it has no
        // login elements, so only an absent type throws here.
        if (configs == null) {
            throw new RegistrationException(MessageFormat.format("no login fields configured for registration type {0}", name));
        }
        // The set is copied so callers can change it without touching the cached one; the
        // RegistrationConfig objects inside are the shared ones.
        return new LinkedHashSet<RegistrationConfig>(configs);
    }

    private static String typeName(String regType) {
        // Null or any other value counts as personal; "INSTITUTIONAL" and "Institutional" both
        // give institutional.
        return INSTITUTIONAL.equalsIgnoreCase(regType) ? INSTITUTIONAL : PERSONAL;
    }

    /**
     * Synchronized so two first requests do not both parse the file.
     */
    private static synchronized void load() throws RegistrationException {
        if (identityConfigs != null) {
            return;
        }
        // Both maps are built locally and published only after the whole file parsed, so a failure
        // never leaves half a configuration cached.
        Map<String, RegistrationConfig> identities = new HashMap<String, RegistrationConfig>();
        Map<String, Set<RegistrationConfig>> logins = new HashMap<String, Set<RegistrationConfig>>();
        try {
            InputStream in = RegistrationConfigFactory.class.getResourceAsStream(CONFIG_FILE);
            if (in == null) {
                throw new RegistrationException("registration configuration " + CONFIG_FILE + " not found (check the CLASSPATH)");
            }
            Document doc;
            try {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                // Closed in finally so a parse failure does not leak the stream.
                in.close();
            }
            for (Element type : children(doc.getDocumentElement(), "type")) {
                String name = type.getAttribute("name");
                Set<RegistrationConfig> configs = new LinkedHashSet<RegistrationConfig>();
                for (Element identity : children(type, "identity")) {
                    // With several identity elements in one type, the last one wins; a repeated
                    // type name also replaces the earlier type's entries.
                    identities.put(name, readFields(identity, new RegistrationConfig(RegistrationConfig.ActionType.all, true)));
                }
                for (Element login : children(type, "login")) {
                    // A missing or unknown action attribute makes valueOf throw
                    // IllegalArgumentException, which ends up wrapped as a read failure below.
                    RegistrationConfig config = new RegistrationConfig(
                            RegistrationConfig.ActionType.valueOf(login.getAttribute("action")),
                            Boolean.parseBoolean(login.getAttribute("required")));
                    configs.add(readFields(login, config));
                }
                logins.put(name, configs);
            }
        } catch (RegistrationException e) {
            // Rethrown unchanged so the not-found message is not wrapped in the generic one.
            throw e;
        } catch (Exception e) {
            throw new RegistrationException("unable to read registration configuration " + CONFIG_FILE, e);
        }
        // Only the types with an identity element are listed.
        LOG.info("Loaded registration configuration for types " + identities.keySet());
        identityConfigs = identities;
        loginConfigs = logins;
    }

    private static RegistrationConfig readFields(Element parent, RegistrationConfig config) {
        for (Element f : children(parent, "field")) {
            RegistrationField field = new RegistrationField(
                    f.getAttribute("input"),
                    f.getAttribute("property"),
                    f.hasAttribute("default") ? f.getAttribute("default") : null,
                    f.hasAttribute("validator") ? f.getAttribute("validator") : null,
                    !"false".equals(f.getAttribute("acs")),
                    Boolean.parseBoolean(f.getAttribute("copyWithoutConversion")));
            config.addField(field, Boolean.parseBoolean(f.getAttribute("required")));
        }
        return config;
    }

    /**
     * Looks at direct children only, unlike getElementsByTagName, so a field nested deeper is not
     * picked up by the wrong parent.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> elements = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // getNodeName includes any namespace prefix, so a prefixed element does not match.
            if ((n.getNodeType() == Node.ELEMENT_NODE) && name.equals(n.getNodeName())) {
                elements.add((Element) n);
            }
        }
        return elements;
    }
}
