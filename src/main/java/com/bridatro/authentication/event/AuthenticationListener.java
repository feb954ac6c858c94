/*
 * Listener contract with three callbacks, one named for each kind of change listed in EventType.
 */
package com.bridatro.authentication.event;

import java.util.EventListener;

public interface AuthenticationListener extends EventListener {
	public void loggedIn(AuthenticationEvent authenticationEvent);

	public void loggedOut(AuthenticationEvent authenticationEvent);
	
	public void identitiesChanged(AuthenticationEvent authenticationEvent);
}
