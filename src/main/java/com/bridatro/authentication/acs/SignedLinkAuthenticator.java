/*
 * Authenticates a signed link. The identity named in the request is fetched from the identity
 * service, and if it exists and is enabled, the link URL is rebuilt from the request path, the
 * identity's stored originator and token, the identity id and the request timestamp. That URL is
 * hashed with MD5 and compared with the supplied signature, and principals are built for the
 * identity only when the signature matches and the timestamp is still inside the identity's
 * allowed window. Query parameter names can be overridden through attributes, while the timestamp
 * format and tolerance come from identity properties, and a remote failure while fetching the
 * identity becomes a LoginException.
 */
package com.bridatro.authentication.acs;

import com.bridatro.acs.api.value.Identity;
import com.bridatro.acs.api.value.IdentityState;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An Authenticator that handles Identity id / date values.
 */
class SignedLinkAuthenticator extends BaseAuthenticator {
    /**
     * The path, identity, timestamp and signature values are read from the attribute map while the
     * link is checked.
     */
    static final String[] REQUIRED_ATTRIBUTES = { "SignedLinkPath", "SignedLinkOriginator", "SignedLinkIdentity", "SignedLinkTimestamp", "SignedLinkSignature" };

    private static final Logger LOG = Logger.getLogger(SignedLinkAuthenticator.class);
    
    private static final Set<AuthenticationMethod> AUTH_SIGNED_LINK = Collections.singleton(AuthenticationMethod.SignedLink);
    
    private static final String UTF8 = "UTF-8";
    private static final String MD5 = "MD5";

    private static final TimeZone UTC = TimeZone.getTimeZone("GMT");
    /** Default date format, in UTC, one per thread. */
    private static final ThreadLocal<SimpleDateFormat> DEFAULT_DATE_FMT = ThreadLocal.withInitial(() -> {
        // SimpleDateFormat keeps mutable parse state, so each thread gets its own instance; the
        // pattern is fourteen digits, from year down to seconds.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(UTC);
        return f;
    });
    
    /**
     * Attribute names that can override the query parameter names used when rebuilding the URL;
     * the DEF_ constants below are the fallbacks.
     */
    private static final String PARAM_ORIGINATOR = "originatorParam";
    private static final String PARAM_IDENTITY = "identityParam";
    private static final String PARAM_TIMESTAMP = "timestampParam";
    private static final String PARAM_TOKEN = "tokenParam";


    private static final String DEF_ORIGINATOR = "originator";
    private static final String DEF_IDENTITY = "identity";
    private static final String DEF_TIMESTAMP = "timestamp";
    private static final String DEF_TOKEN = "token";
    
    /**
     * Keys read from the identity's own properties: the originator and token placed in the rebuilt
     * URL, an optional timestamp pattern, and the tolerance in minutes.
     */
    private static final String ID_PROP_ORIGINATOR = "signedLinkOriginator";
    private static final String ID_PROP_TOKEN = "signedLinkToken";
    private static final String ID_PROP_TIMESTAMP_FMT = "signedLinkTimestampFormat";
    private static final String ID_PROP_TIMESTAMP_TOLERANCE = "signedLinkTimestampValid";
    
    private Set<AuthenticationMethod> methods = AUTH_NONE;
    
    public Set<Principal> login() throws LoginException {
        LOG.log(Level.DEBUG, "login");
        methods = AUTH_NONE;
        String idId = (String)attributeMap.get("SignedLinkIdentity");
        Identity identity = null;
        Set<Principal> principals = Collections.emptySet();

        try {
            identity = getIdentityService().getIdentity(idId);

            // A missing or not enabled identity leaves the principal set empty, so login returns
            // no principals without throwing.
            if (identity != null && identity.getState() == IdentityState.ENABLED) {
                // Get identity properties and generate unsigned URL
                Map<String, String> identityProps = identity.getProperties();
                String url = constructUnsignedUrl(idId, identityProps);

                // Check the signature
                String sig = (String)attributeMap.get("SignedLinkSignature");
                String tstamp = (String)attributeMap.get("SignedLinkTimestamp");
                // Because of short-circuit evaluation, the timestamp is checked only after the
                // signature matches.
                if (verifySignature(url, sig) && validateTimestamp(tstamp, identityProps)) {
                    LOG.log(Level.DEBUG, "signature and timestamp have passed validation");
                    principals = buildPrincipals(identity);
                }
            }
        } catch (RemoteException e) {
            LOG.log(Level.ERROR, "exception while retrieving identity", e);
            LoginException le = new LoginException("RemoteException while retrieving Identity");
            le.initCause(e);
            throw le;
        }
        if (!principals.isEmpty()) {
            methods = AUTH_SIGNED_LINK;
        }
        return principals;
    }
    
    /**
     * With the default names this builds path?originator=O&identity=ID&timestamp=T&token=K, where
     * O and K come from the identity properties and ID and T come from the request. The signer
     * must produce exactly this string, in this parameter order, for the digest to match.
     * MessageFormat renders a null argument as the text null.
     */
    private String constructUnsignedUrl(String identityId, Map<String, String> props) {
        String originatorParam = getAttribute(PARAM_ORIGINATOR, DEF_ORIGINATOR);
        String identityParam = getAttribute(PARAM_IDENTITY, DEF_IDENTITY);
        String timestampParam = getAttribute(PARAM_TIMESTAMP, DEF_TIMESTAMP);
        String tokenParam = getAttribute(PARAM_TOKEN, DEF_TOKEN);
        
        String originator = props.get(ID_PROP_ORIGINATOR);
        String token = props.get(ID_PROP_TOKEN);
        
        return MessageFormat.format("{0}?{1}={2}&{3}={4}&{5}={6}&{7}={8}",
            attributeMap.get("SignedLinkPath"), originatorParam, originator, identityParam, identityId,
            timestampParam, attributeMap.get("SignedLinkTimestamp"), tokenParam, token);
    }
    
    private String getAttribute(String name, String defValue) {
        String s = (String)attributeMap.get(name);
        if (s == null) {
            s = defValue;
        }
        return s;
    }
    
    private boolean verifySignature(String toSign, String receivedSignature) {
        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, MessageFormat.format("verifySignature({0})", receivedSignature));
        }
        String digest = "";
        try {
            // The URL is hashed as UTF-8 bytes, and the digest is rendered as lowercase hex with
            // two characters per byte.
            byte[] by = toSign.getBytes(UTF8);
            MessageDigest engine = MessageDigest.getInstance(MD5);
            byte[] dig = engine.digest(by);

            StringBuilder sb = new StringBuilder();
            for (byte b : dig) {
                // Prefixing 0 and keeping the last two characters pads or trims each byte: 0x0a
                // gives "a" and then "0a", and -128 gives "ffffff80" and then "80".
                String s = "0" + Integer.toHexString(b);
                sb.append(s.substring(s.length() - 2));
            }
            digest = sb.toString();
        } catch (UnsupportedEncodingException e) {
            LOG.log(Level.ERROR, "exception while generating digest", e);
        } catch (NoSuchAlgorithmException e) {
            LOG.log(Level.ERROR, "exception while generating digest", e);
        }
        
        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, MessageFormat.format("Digest received: {0}", receivedSignature));
        }
        if (receivedSignature == null) {
            return false;
        }
        Charset utf8 = Charset.forName(UTF8);
        // The comparison is byte for byte and case sensitive, so the supplied signature must be
        // the 32-character lowercase hex form.
        return MessageDigest.isEqual(digest.getBytes(utf8), receivedSignature.getBytes(utf8));
    }

    /**
     * Validate the supplied timestamp using the default timestamp tolerance, if no property is present in
     * the identity properties.
     * 
     * @param timestamp the supplied timestamp
     * @param props the properties of the {@link Identity}
     * 
     * @return {@code true} if timestamp is valid
     */
    private boolean validateTimestamp(String timestamp, Map<String, String> props) {
        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, MessageFormat.format("validateTimestamp({0},...)", timestamp));
        }
        boolean valid = false;
        String fmt = props.get(ID_PROP_TIMESTAMP_FMT);
        // An identity-specific pattern gets a new formatter; otherwise the thread's shared default
        // is used, and the UTC zone and strict parsing set next stay on that shared instance.
        SimpleDateFormat f = fmt == null ? DEFAULT_DATE_FMT.get() : new SimpleDateFormat(fmt);
        f.setTimeZone(UTC);
        f.setLenient(false);
        
        long t = 0;
        String tolerance= props.get(ID_PROP_TIMESTAMP_TOLERANCE);
        if (tolerance != null) {
            try {
                // The tolerance is in minutes and is converted to milliseconds, so "30" gives
                // 1,800,000; an absent or unparseable value leaves zero, and the link is then
                // valid only up to the stamped instant.
                t = Long.parseLong(tolerance) * 60L * 1000L;
            } catch (NumberFormatException e)  {
                LOG.log(Level.WARN, MessageFormat.format("Timestamp tolerance [{0}] is not a valid number, defaulting to zero", tolerance));
            }
        }
        try {
            Date d = f.parse(timestamp);
            long max = d.getTime() + t;
            if (LOG.isDebugEnabled()) {
                LOG.log(Level.DEBUG, MessageFormat.format("Checking timestamp [{0}] with tolerance [{1}], compare now [{2}] with maximum allowed [{3}]",
                    timestamp, tolerance, DEFAULT_DATE_FMT.get().format(new Date()), DEFAULT_DATE_FMT.get().format(new Date(max))));
            }
            // Only an upper bound is checked, so a future timestamp is accepted; a stamp parsed as
            // T with 30 minutes of tolerance stays valid until T plus 30 minutes.
            valid = System.currentTimeMillis() <= max;
        } catch (ParseException e) {
            LOG.log(Level.WARN, MessageFormat.format("Supplied timestamp [{0}] did not parse using format [{1}]",
                timestamp, f.toPattern()));
        }
        
        return valid;
    }

    /* (non-Javadoc)
     * @see com.bridatro.authentication.acs.BaseAuthenticator#getAuthenticationMethods()
     */
    @Override
    public Set<AuthenticationMethod> getAuthenticationMethods() {
        // Reflects the last login: the signed-link method only when that login produced
        // principals.
        return methods;
    }
}
