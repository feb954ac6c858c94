package com.bridatro.test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.bridatro.authentication.event.AuthenticationEvent;
import com.bridatro.authentication.event.AuthenticationListener;
import com.bridatro.user.Identity;

/**
 * Records each authentication event as "type id", the id being the user's identity after the event
 * (web-test.xml names this class in the listener classes of the web application).
 */
public class RecordingListener implements AuthenticationListener {

    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    private static void record(AuthenticationEvent e) {
        Identity user = (Identity) e.getSubject().getUserPrincipal();
        EVENTS.add(e.getEventType() + " " + (user == null ? null : user.getId()));
    }

    public void loggedIn(AuthenticationEvent e) {
        record(e);
    }

    public void loggedOut(AuthenticationEvent e) {
        record(e);
    }

    public void identitiesChanged(AuthenticationEvent e) {
        record(e);
    }
}
