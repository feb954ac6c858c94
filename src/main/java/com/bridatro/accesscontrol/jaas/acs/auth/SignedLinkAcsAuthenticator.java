package com.bridatro.accesscontrol.jaas.acs.auth;

import com.bridatro.accesscontrol.api.value.AuthenticationMethod;
import com.bridatro.acs.api.value.Identity;
import com.bridatro.acs.api.value.query.IdentityQuery;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Level;

/**
 * Authenticator implementation for authentication via identity assertion
 * from an external service.
 * <p>
 * In this scheme, an identity in ACS cross-refers to a third party service
 * identification.  The originator of the link signs it, and the signature is
 * validated here by reproducing the unsigned URL and its digest.
 * <p>
 * The unsigned URL has the form:
 * <pre>
 *     $path?originator=$originator&identity=$identity&timestamp=$timestamp&token=$token[&username=$username]
 * </pre>
 * e.g. http://links.example/Index?originator=example-originator&identity=1234&timestamp=20070115155600&token=...
 * <p>
 * The schema by which this works is as follows:
 * <ul>
 * <li> the signature is the hex MD5 digest of the unsigned URL;
 * <li> originator and token are taken from the "signedLinkOriginator" and
 *      "signedLinkToken" attributes of each matching identity;
 * <li> the parameter names may be overridden by the credentials
 *      "originatorParam", "identityParam", "timestampParam", "tokenParam"
 *      and "usernameParam";
 * <li> attribute "signedLinkTimestampFormat" of the ACS identity shall be a
 *      SimpleDateFormat rule.  If this value is not provided, a value of the
 *      form "yyyyMMddHHmmss" shall be assumed.  Timestamps are read in GMT.
 * <li> attribute "signedLinkTimestampValid" shall indicate the maximum age of
 *      a link (in minutes) to be considered valid.  If this attribute is
 *      missing or cannot be parsed, zero is used.
 * </ul>
 */
public class SignedLinkAcsAuthenticator extends AcsAuthenticator
{
    /**
     * Key which should be used for the web server path component of signed
     * links.
     */
    public static final String SIGNED_LINK_PATH = "SignedLinkPath";           //$NON-NLS-1$

    /**
     * Key which should be used for a signed link originator.
     */
    public static final String SIGNED_LINK_ORIGINATOR = "SignedLinkOriginator"; //$NON-NLS-1$

    /**
     * Key which should be used for a signed link identity.
     */
    public static final String SIGNED_LINK_IDENTITY = "SignedLinkIdentity";   //$NON-NLS-1$

    /**
     * Key which should be used for a signed link timestamp.
     */
    public static final String SIGNED_LINK_TIMESTAMP = "SignedLinkTimestamp"; //$NON-NLS-1$

    /**
     * Key which should be used for a signature for a signed link.
     */
    public static final String SIGNED_LINK_SIGNATURE = "SignedLinkSignature"; //$NON-NLS-1$

    /**
     * Key which should be used for a signed link username.
     */
    public static final String SIGNED_LINK_USERNAME = "SignedLinkUserName";   //$NON-NLS-1$

    /**
     * List of client attributes which must be set for a signature to be valid.
     */
    private static final Set<String> REQUIRED;

    /**
     * Key which is used to retrieve the parameter name for signed link
     * originator.
     */
    private static final String PARAM_ORIGINATOR      = "originatorParam";      //$NON-NLS-1$

    /**
     * Key which is used to retrieve the parameter name for signed link
     * identity.
     */
    private static final String PARAM_IDENTITY        = "identityParam";        //$NON-NLS-1$

    /**
     * Key which is used to retrieve the parameter name for signed link
     * timestamp.
     */
    private static final String PARAM_TIMESTAMP       = "timestampParam";       //$NON-NLS-1$

    /**
     * Key which is used to retrieve the parameter name for signed link
     * signature / token.
     */
    private static final String PARAM_TOKEN           = "tokenParam";           //$NON-NLS-1$

    /**
     * Key which is used to retrieve the parameter name for signed link
     * username.
     */
    private static final String PARAM_USERNAME        = "usernameParam";        //$NON-NLS-1$

    /**
     * Default parameter name for signed link originator.
     */
    private static final String DEF_ORIGINATOR        = "originator"; //$NON-NLS-1$

    /**
     * Default parameter name for signed link identity.
     */
    private static final String DEF_IDENTITY          = "identity";   //$NON-NLS-1$

    /**
     * Default parameter name for signed link timestamp.
     */
    private static final String DEF_TIMESTAMP         = "timestamp";  //$NON-NLS-1$

    /**
     * Default parameter name for signed link signature / token.
     */
    private static final String DEF_TOKEN             = "token";      //$NON-NLS-1$

    /**
     * Default parameter name for signed link username.
     */
    private static final String DEF_USERNAME          = "username";   //$NON-NLS-1$

    /**
     * Default date format, one per thread.
     */
    private static final ThreadLocal<SimpleDateFormat> DEFAULT_DATE_FMT =
                                                          ThreadLocal.withInitial(() -> new SimpleDateFormat(
                                                                           "yyyyMMddHHmmss"));                          //$NON-NLS-1$

    /**
     * UTC timezone used for date calculations.
     */
    private static final TimeZone         UTC             =
                                                          TimeZone.getTimeZone("GMT");                                  //$NON-NLS-1$

    static
    {
        Set<String> s = new HashSet<String>();
        s.add(SIGNED_LINK_PATH);
        s.add(SIGNED_LINK_ORIGINATOR);
        s.add(SIGNED_LINK_IDENTITY);
        s.add(SIGNED_LINK_TIMESTAMP);
        s.add(SIGNED_LINK_SIGNATURE);
        REQUIRED = Collections.unmodifiableSet(s);
    }


    @Override
    protected boolean containsSufficientCredentials()
    {
        boolean b = true;
        Map<String, String> c = getCredentials();
        for (String s : REQUIRED)
        {
            b &= c.containsKey(s);
        }
        return b;
    }

    @Override
    protected IdentityQuery getQuery()
    {
        Map<String, String> c = getCredentials();
        return
            new SignedLinkCredentialQuery(getContext(),
                c.get(SIGNED_LINK_USERNAME),
                c.get(SIGNED_LINK_IDENTITY));
    }

    @Override
    protected Set<Identity> validate(Set<Identity> identities)
    {
        LOG.log(Level.DEBUG, MessageFormat.format("validate({0})", identities)); //$NON-NLS-1$

        Set<Identity> valid = new HashSet<>();

        for (Identity i : identities)
        {
            Map<String, String> c = getCredentials();
            String url = constructUnsignedUrl(i, c);
            String sig = c.get(SIGNED_LINK_SIGNATURE);
            String tstamp = c.get(SIGNED_LINK_TIMESTAMP);

            if (verifySignature(url, sig) && validateTimestamp(tstamp, i))
            {
                LOG.log(Level.DEBUG,
                        "signature and timestamp have passed validation"); //$NON-NLS-1$
                valid.add(i);
            }
        }

        return valid;
    }

    @Override
    public Set<AuthenticationMethod> getAuthenticationMethods()
    {
        Set<AuthenticationMethod> method = null;

        if (isAuthenticated())
        {
            method = Collections.singleton(AuthenticationMethod.signedLink);
        } else
        {
            method = Collections.emptySet();
        }

        return method;
    }

    /**
     * Construct an unsigned URL equivalent to the incoming signed link.
     *
     * @param ident Identity against which the signature is to be validated.
     * @param credentials Provided credentials.
     * @return unverified URL which should be equivalent to the URL provided in
     *         the login() method.
     */
    private String constructUnsignedUrl(Identity ident,
                                        Map<String, String> credentials)
    {
        String path = credentials.get(SIGNED_LINK_PATH);
        String timestamp = credentials.get(SIGNED_LINK_TIMESTAMP);

        String originator = ident.getProperty("signedLinkOriginator");          //$NON-NLS-1$
        String token = ident.getProperty("signedLinkToken");                    //$NON-NLS-1$
        String username = credentials.get(SIGNED_LINK_USERNAME);

        StringBuilder url = new StringBuilder();
        url.append(path);
        appendParam(url, '?', credentials, PARAM_ORIGINATOR,
                DEF_ORIGINATOR, originator);
        appendParam(url, '&', credentials, PARAM_IDENTITY, DEF_IDENTITY,
                ident.getId());
        appendParam(url, '&', credentials, PARAM_TIMESTAMP, DEF_TIMESTAMP,
                timestamp);
        appendParam(url, '&', credentials, PARAM_TOKEN, DEF_TOKEN, token);
        if (username != null)
        {
            appendParam(url, '&', credentials, PARAM_USERNAME, DEF_USERNAME,
                    username);
        }

        return url.toString();
    }

    /**
     * Append a name=value pair to a URL.  The value may be null.
     *
     * @param url StringBuilder which is to be modified.
     * @param c The delimiter with which the field is to be preceded.
     * @param credentials Map of credentials in which the client may have
     *            provided the parameter name they wish to use.
     * @param paramName Parameter name used for lookup in the credentials map.
     * @param defaultName Name to use if the map does not contain an entry for
     *            the parameter key.
     * @param value Value which is to be set for this parameter.
     */
    private void appendParam(StringBuilder url,
                             char c,
                             Map<String, String> credentials,
                             String paramName,
                             String defaultName,
                             String value)
    {
        url.append(c).append(getAttribute(credentials, paramName, defaultName))
                .append('=').append(value);
    }

    /**
     * Get the string used for a parameter.
     *
     * @param credentials Map describing attributes provided by the client.
     * @param name Key with which this attribute would be present.
     * @param defValue Default attribute name.  Returned if the client did not
     *            supply a value.
     * @return Name to use for the given parameter.
     */
    private String getAttribute(Map<String, String> credentials,
                                String name,
                                String defValue)
    {
        String s = credentials.get(name);
        if (s == null)
        {
            s = defValue;
        }
        return s;
    }

    /**
     * Verify a digest of a given string with the supplied digest.
     *
     * @param toSign Bytes for which a signature is to be generated.
     * @param receivedSignature Signature to validate.
     * @return True if the signature validates using the default algorithm and
     *         encoding.
     */
    private boolean verifySignature(String toSign, String receivedSignature)
    {
        LOG.log(Level.DEBUG, MessageFormat.format("verifySignature({0},{1})", //$NON-NLS-1$
                toSign, receivedSignature));

        String digest = AssertionAcsAuthenticator.digest(toSign, AssertionAcsAuthenticator.MD5,
                AssertionAcsAuthenticator.UTF8);

        LOG.log(Level.DEBUG, MessageFormat.format("Digest expected: {0}  received: {1}", //$NON-NLS-1$
                digest, receivedSignature));

        return digest.equals(receivedSignature);
    }

    /**
     * Validate a timestamp against the identity attributes specified.
     *
     * @param timestamp Timestamp string provided by client.
     * @param ident Identity whose attributes give the format and tolerance.
     * @return True if the timestamp is valid, false otherwise.
     */
    private boolean validateTimestamp(String timestamp, Identity ident)
    {
        LOG.log(Level.DEBUG, MessageFormat.format(
                "validateTimestamp({0},...)", timestamp));   //$NON-NLS-1$

        boolean valid = false;

        String fmt = ident.getProperty("signedLinkTimestampFormat");             //$NON-NLS-1$
        SimpleDateFormat format = (fmt == null) ? DEFAULT_DATE_FMT.get()
                : new SimpleDateFormat(fmt);
        format.setTimeZone(UTC);
        format.setLenient(false);

        long tolerance = 0;                                                         // ms
        String toleranceValue = ident.getProperty("signedLinkTimestampValid");       //$NON-NLS-1$
        if (toleranceValue != null)
        {
            try
            {
                // configured in minutes
                tolerance = Long.parseLong(toleranceValue) * 60 * 1000;
            } catch (NumberFormatException e)
            {
                LOG.log(Level.WARN, MessageFormat.format(
                        "Timestamp tolerance [{0}] is not a valid number, defaulting to zero",  //$NON-NLS-1$
                        toleranceValue));
            }
        }

        try
        {
            Date date = format.parse(timestamp);
            long max = date.getTime() + tolerance;

            LOG.log(Level.DEBUG, MessageFormat.format(
                    "Checking timestamp [{0}] with tolerance [{1}], compare now [{2}] with maximum allowed [{3}]",  //$NON-NLS-1$
                    timestamp, toleranceValue, DEFAULT_DATE_FMT.get().format(new Date()),
                    DEFAULT_DATE_FMT.get().format(new Date(max))));

            valid = System.currentTimeMillis() <= max;
        } catch (ParseException e)
        {
            LOG.log(Level.WARN, MessageFormat.format(
                    "Supplied timestamp [{0}] did not parse using format [{1}]", //$NON-NLS-1$
                    timestamp, format.toPattern()));
        }

        return valid;
    }
}
