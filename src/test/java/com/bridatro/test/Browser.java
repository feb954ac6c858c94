package com.bridatro.test;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP client that keeps its own cookies, as one browser does, and does not follow
 * redirects. Header arguments are name, value pairs (e.g. "Referer", url); form arguments too.
 */
public class Browser {

    /** On /status.jsp, group 1 is the id of the active sign-in's user (the caller principal). */
    public static final String ACTIVE = "caller principal\\): (\\S+)";

    private final URI base;

    private CookieManager cookies = new CookieManager();

    private HttpClient client;

    public Browser(URI base) {
        this.base = base;
        this.client = newClient();
    }

    private HttpClient newClient() {
        return HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NEVER).build();
    }

    /**
     * GET a path of the web application (with its query, if any).
     */
    public Page get(String path, String... headers) {
        return send(HttpRequest.newBuilder(base.resolve(path)).GET(), headers);
    }

    /**
     * POST a form to a path of the web application.
     */
    public Page post(String path, String... form) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            sb.append(sb.length() == 0 ? "" : "&").append(encode(form[i])).append('=').append(encode(form[i + 1]));
        }
        return send(HttpRequest.newBuilder(base.resolve(path)).POST(HttpRequest.BodyPublishers.ofString(sb.toString()))
                .header("Content-Type", "application/x-www-form-urlencoded"));
    }

    /**
     * Visits the sign-in form, then signs in at the path (/signin, or /signin/remember) with the
     * return URL.
     */
    public Page signIn(String path, String username, String password, String target) {
        get("/signin.jsp");
        return post(path, "username", username, "password", password, "signInTarget", target);
    }

    /**
     * @return the id of the active sign-in's user, as /status.jsp shows it
     */
    public String active() {
        return get("/status.jsp").find(ACTIVE);
    }

    private Page send(HttpRequest.Builder request, String... headers) {
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        try {
            HttpResponse<String> r = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new Page(r.statusCode(), r.headers().firstValue("Location").orElse(null), r.body());
        } catch (Exception e) {
            throw new IllegalStateException("request failed", e);
        }
    }

    /**
     * @return the value of the cookie with the name, or null
     */
    public String cookie(String name) {
        for (HttpCookie c : cookies.getCookieStore().getCookies()) {
            if (c.getName().equals(name)) {
                return c.getValue();
            }
        }
        return null;
    }

    /**
     * Closes and reopens the browser: session cookies are gone, lasting cookies stay.
     */
    public void restart() {
        CookieManager kept = new CookieManager();
        for (HttpCookie c : cookies.getCookieStore().getCookies()) {
            if (c.getMaxAge() > 0) {
                kept.getCookieStore().add(base, c);
            }
        }
        cookies = kept;
        client = newClient();
    }

    /**
     * Sends the next requests over new connections, as a browser may; the cookies stay.
     */
    public void reconnect() {
        client = newClient();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * A response: status, Location header and body.
     */
    public static class Page {

        public final int status;

        public final String location;

        public final String body;

        Page(int status, String location, String body) {
            this.status = status;
            this.location = location;
            this.body = body;
        }

        /**
         * @return the body with each run of white space made one space
         */
        public String text() {
            return body.replaceAll("\\s+", " ");
        }

        /**
         * @return group 1 of the first match of the regular expression in {@link #text()}, or null
         */
        public String find(String regex) {
            Matcher m = Pattern.compile(regex).matcher(text());
            return m.find() ? m.group(1) : null;
        }
    }
}
