/*
 * Checks /subscriptions: a signed-in subscriber sees current and ex-subscriptions, and a guest
 * left alone after sign-out sees neither.
 */
package com.bridatro.licencing.handler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.bridatro.test.Browser;
import com.bridatro.test.WebAppServer;

/**
 * The current and ex-subscriptions of the signed-in identities.
 */
public class ViewMySubscriptionsTest {

    private final WebAppServer app = WebAppServer.get();

    @Test
    public void subscriberSeesCurrentAndExSubscriptions() {
        String page = app.browser("pat", "pat-secret").get("/subscriptions").text();
        assertTrue(page, page.contains("Subscription j1: Journal of Examples"));
        // An ex-subscription line names the licence it came from and that licence's owner.
        assertTrue(page, page.contains("Ex-subscription j2: Annals of Testing (licence lic-pat-exsub of pat)"));
    }

    @Test
    public void guestSeesNone() {
        Browser b = app.browser();
        // Sign-out removes the implicit IP sign-in as well, so the page lists only the guest's
        // subscriptions.
        b.get("/signout");
        String page = b.get("/subscriptions").text();
        assertTrue(page, page.contains("Subscriptions of guest"));
        // The prefix "Subscription j" matches any journal id starting with j.
        assertFalse(page, page.contains("Subscription j"));
        assertFalse(page, page.contains("Ex-subscription j"));
    }
}
