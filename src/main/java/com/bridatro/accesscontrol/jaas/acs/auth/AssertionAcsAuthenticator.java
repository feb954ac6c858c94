package com.bridatro.accesscontrol.jaas.acs.auth;

import com.bridatro.accesscontrol.api.value.AuthenticationMethod;
import com.bridatro.acs.api.value.AuthenticatedIdentity;
import com.bridatro.acs.api.value.Identity;
import com.bridatro.acs.api.value.IdentityState;
import com.bridatro.acs.api.value.Login;
import com.bridatro.acs.api.value.query.IdentityQuery;
import com.bridatro.acs.api.value.query.SimpleIdentityQuery;
import com.bridatro.acs.api.value.query.UnionIdentityQuery;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Authenticator implementation for authentication via an assertion provided by
 * a third-party mechanism.
 * <p>
 * In this scheme, identity assertions are formatted by enclosing assertion
 * credentials in square brackets.
 * <p>
 * E.g. "[2532643=392623a0d035d7d7]  [2532644=2cd0329ee4fc6e5b]"
 * <p>
 * In the example above, the assertion "392623a0d035d7d7" is a keyed digest
 * (HMAC-SHA256, under a key drawn afresh in each JVM) of identity "2532643"
 * and one of its login ids.  An assertion
 * which is not verified will be treated as being non-existent.
 * <p>
 * The map of credentials presented to AssertionAcsAuthenticator.login() method
 * should therefore contain key {@link #ASSERTED} with the described value.
 * <p>
 * Assertions may be formed using {@link #constructAssertion(String, String)}.
 */
public class AssertionAcsAuthenticator extends AcsAuthenticator
{
    /**
     * Key which should be used for the assertion in a Map of credentials
     * presented to AssertionAcsAuthenticator.login() method.  The assertion
     * should be constructed using constructAssertion().
     */
    public static final String ASSERTED        = "assertedIdentities";                     //$NON-NLS-1$

    /**
     * UTF-8 encoding identification string.
     */
    final static String        UTF8            = "UTF-8";

    /**
     * MD5 digest algorithm identification string.
     */
    final static String        MD5             = "MD5";

    /**
     * Log4j logger.
     */
    private static final Logger LOG             =
                                                    Logger.getLogger(
                                                            AssertionAcsAuthenticator.class);

    /**
     * Formatter for individual assertions.
     */
    private static final String FMT_ASSERTION   = "[{0}={1}]";                             //$NON-NLS-1$

    /**
     * Regex to break a list of assertions into individual strings.
     */
    private static final Pattern REGEX           = Pattern.compile("\\[([^]]*)\\]");       //$NON-NLS-1$

    /**
     * Key of the assertion digests; this JVM both makes and checks them.
     */
    private static final byte[] KEY             = new SecureRandom().generateSeed(32);

    /**
     * List of assertions provided for authentication.
     */
    private Map<String, String> assertions      = new HashMap<>();

    /**
     * Using a set of known credentials, construct an assertion.  These
     * assertions may then be presented for login with the ASSERTED key.
     *
     * @param identityId ACS identity identifier
     * @param loginId ACS login identifier
     * @return String which can be used for login authentication.
     */
    public final static String constructAssertion(String identityId,
                                                  String loginId)
    {
        String digest = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, KEY).hmacHex(identityId + ":" + loginId); //$NON-NLS-1$
        return MessageFormat.format(FMT_ASSERTION, identityId, digest);
    }

    /**
     * Generate a message digest from a given key using the methodology
     * identified.
     *
     * @param toSign Bytes for which a signature is to be generated.
     * @param alg Algorithm to use to generate the key.
     * @param enc Encoding to use on the key.
     * @return Hex encoded string of the digest, or an empty string on failure.
     */
    final static String digest(String toSign,
                               String alg,
                               String enc)
    {
        String digest = "";                                                         //$NON-NLS-1$

        try
        {
            byte[] bytes = toSign.getBytes(enc);
            MessageDigest engine = MessageDigest.getInstance(alg);
            byte[] hash = engine.digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : hash)
            {
                String s = "0" + Integer.toHexString(b);                    //$NON-NLS-1$
                sb.append(s.substring(s.length() - 2));
            }
            digest = sb.toString();

        } catch (UnsupportedEncodingException e)
        {
            LOG.log(Level.ERROR, "exception while generating digest", e);   //$NON-NLS-1$
        } catch (NoSuchAlgorithmException e)
        {
            LOG.log(Level.ERROR, "exception while generating digest", e);   //$NON-NLS-1$
        }

        return digest;
    }

    @Override
    protected boolean containsSufficientCredentials()
    {
        return getCredentials().containsKey(ASSERTED);
    }

    @Override
    protected IdentityQuery getQuery()
    {
        String s = getCredentials().get(ASSERTED);

        Set<IdentityQuery> conditions = new HashSet<>();

        Matcher m = REGEX.matcher(s);
        while (m.find())
        {
            String value = m.group(1);
            int i = value.indexOf('=');
            if (i < 0)
                continue;
            String idId = value.substring(0, i);
            String digest = value.substring(i + 1);

            assertions.put(idId, digest);

            SimpleIdentityQuery query = new SimpleIdentityQuery();
            Identity identity = query.getQuery();
            identity.setId(idId);
            identity.setState(IdentityState.ENABLED);
            conditions.add(query);
        }

        IdentityQuery query = null;
        if (conditions.size() == 1)
        {
            // no point creating a new query.
            query = conditions.iterator().next();
        } else
        {
            query = new UnionIdentityQuery(conditions);
        }

        return query;
    }

    @Override
    protected Set<Identity> validate(Set<Identity> identities)
    {
        LOG.log(Level.DEBUG, MessageFormat.format("validate({0})", identities)); //$NON-NLS-1$

        Set<Identity> valid = new HashSet<>();

        try
        {
            for (Identity i : identities)
            {
                String id = i.getId();
                String signature = MessageFormat.format(FMT_ASSERTION, id,
                        assertions.get(id));

                Identity auth = null;
                for (Login l : getIdentityService().getLogins(i))
                {
                    if (signature.equals(constructAssertion(id, l.getId())))
                    {
                        // we may have a winner...
                        auth = new AuthenticatedIdentity(i, l);
                        break;
                    }
                }
                if (auth != null)
                    valid.add(auth);
            }
        } catch (RemoteException e)
        {
            LOG.log(Level.ERROR, "unable to validate identities", e);  //$NON-NLS-1$
            valid = Collections.emptySet();
        }

        return valid;
    }

    @Override
    public Set<AuthenticationMethod> getAuthenticationMethods()
    {
        Set<AuthenticationMethod> method = null;

        if (isAuthenticated())
        {
            method = Collections.singleton(AuthenticationMethod.asserted);
        } else
        {
            method = Collections.emptySet();
        }

        return method;
    }
}
