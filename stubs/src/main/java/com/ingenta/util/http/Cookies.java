/*
 * Stand-in for the cookie helpers of the maker's utility library (outside code that cannot be had).
 * Only the members the project calls.
 */
package com.ingenta.util.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;

/**
 * Cookies that carry a map of strings. The value is the URL-encoded pairs "key=value&amp;..."
 * encoded again as URL-safe Base64, so it holds only characters a cookie value may hold. Cookies are
 * made for the path "/" and are HTTP-only.
 */
public final class Cookies {

    private static final String PATH = "/";

    private static final String UTF8 = "UTF-8";

    private Cookies() {
    }

    /**
     * @return the request's cookie with the name, or null
     */
    public static Cookie get(String name, HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                if (c.getName().equals(name)) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Decodes a cookie made by {@link #create}.
     *
     * @return each key mapped to a one-element array holding its value; empty for a null cookie or a
     *         value that does not decode
     */
    @SuppressWarnings("rawtypes")
    public static Map getData(Cookie cookie) {
        Map<String, String[]> data = new HashMap<String, String[]>();
        if (cookie == null || cookie.getValue() == null || cookie.getValue().isEmpty()) {
            return data;
        }
        try {
            String text = new String(Base64.decodeBase64(cookie.getValue()), StandardCharsets.UTF_8);
            for (String pair : text.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    data.put(URLDecoder.decode(pair.substring(0, i), UTF8),
                            new String[] { URLDecoder.decode(pair.substring(i + 1), UTF8) });
                }
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            data.clear();
        }
        return data;
    }

    /**
     * @param maxAge lifetime in seconds
     * @return a cookie holding the data
     */
    public static Cookie create(String name, Map<String, String> data, int maxAge) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : data.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), UTF8)).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), UTF8));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        Cookie c = new Cookie(name, Base64.encodeBase64URLSafeString(sb.toString().getBytes(StandardCharsets.UTF_8)));
        c.setPath(PATH);
        c.setMaxAge(maxAge);
        c.setHttpOnly(true);
        return c;
    }

    /**
     * @return a copy of the cookie, emptied, that tells the client to delete it
     */
    public static Cookie expire(Cookie cookie) {
        Cookie c = (Cookie) cookie.clone();
        c.setValue("");
        c.setMaxAge(0);
        if (c.getPath() == null) {
            c.setPath(PATH);
        }
        return c;
    }
}
