package com.bridatro.authentication.link;

import com.bridatro.user.Identity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>Makes signed links that sign an {@link Identity} in when followed: the signed-link check of
 * the login modules accepts them while their timestamp is valid.</p>
 *
 * <p>The link has the form
 * <pre>
 *     $path?originator=$originator&amp;identity=$identity&amp;timestamp=$timestamp&amp;signature=$signature
 * </pre>
 * where the signature is the lower-case hex MD5 digest of the UTF-8 bytes of the unsigned link
 * <pre>
 *     $path?originator=$originator&amp;identity=$identity&amp;timestamp=$timestamp&amp;token=$token
 * </pre>
 * Originator and token are the identity properties "signedLinkOriginator" and "signedLinkToken";
 * the token itself is never part of the link. The timestamp is the current time in GMT, formatted
 * with the identity property "signedLinkTimestampFormat" (a SimpleDateFormat pattern), by default
 * "yyyyMMddHHmmss". The parameter names are the default ones of the signed-link check.</p>
 */
public class AuthenticatedLinkGenerator
{
    private static final Logger LOG = Logger.getLogger(AuthenticatedLinkGenerator.class);

    private static final String DEFAULT_TIMESTAMP_FORMAT = "yyyyMMddHHmmss";
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    /**
     * <p>Make a signed link to a resource for an identity.</p>
     *
     * @param identity the identity that the link signs in.
     * @param resourcePath the path of the resource, relative to the web application (e.g.
     * "/activate").
     * @return the signed link.
     * @throws IllegalArgumentException if the identity has no "signedLinkToken" property.
     */
    public AuthenticatedLink generatelink(Identity identity, String resourcePath)
    {
        LOG.log(Level.DEBUG, MessageFormat.format("generatelink({0},{1})", identity, resourcePath));

        String token = identity.getProperty("signedLinkToken");
        if (token == null) {
            throw new IllegalArgumentException(
                MessageFormat.format("identity {0} has no signedLinkToken - cannot sign a link", identity.getId()));
        }
        // a missing originator is signed and sent as "null", as the check reads it
        String originator = String.valueOf(identity.getProperty("signedLinkOriginator"));
        String identityId = String.valueOf(identity.getId());

        String fmt = identity.getProperty("signedLinkTimestampFormat");
        SimpleDateFormat format = new SimpleDateFormat(fmt == null ? DEFAULT_TIMESTAMP_FORMAT : fmt);
        format.setTimeZone(GMT);
        String timestamp = format.format(new Date());

        String unsigned = resourcePath + "?originator=" + originator + "&identity=" + identityId
            + "&timestamp=" + timestamp + "&token=" + token;
        String signature = DigestUtils.md5Hex(unsigned.getBytes(StandardCharsets.UTF_8));

        String link = resourcePath + "?originator=" + encode(originator) + "&identity=" + encode(identityId)
            + "&timestamp=" + encode(timestamp) + "&signature=" + signature;
        LOG.log(Level.DEBUG, MessageFormat.format("signed link: {0}", link));
        return new AuthenticatedLink(link);
    }

    /**
     * The check reads decoded request parameters, so values are encoded here and signed raw.
     */
    private static String encode(String value)
    {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset, so this is not expected
            throw new RuntimeException(e);
        }
    }
}
