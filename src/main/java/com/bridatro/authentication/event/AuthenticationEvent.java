/*
 * Event carrying one EventType and the AuthenticatedSubject it concerns, on top of the source held
 * by EventObject; both values are set only in the constructor and read through getters.
 */
package com.bridatro.authentication.event;

import com.bridatro.user.AuthenticatedSubject;

import java.util.EventObject;

public class AuthenticationEvent extends EventObject {
	public enum EventType {
		LoginEvent, LogoutEvent, IdentitiesChangedEvent
	}

	private EventType type = null;
	private AuthenticatedSubject subject = null;

	public AuthenticationEvent(Object source, EventType type,
			AuthenticatedSubject subject) {
		super(source);
		this.type = type;
		this.subject = subject;
	}

	@Override
	public String toString() {
		// Only the type is added to the text; the subject is left out.
		return super.toString() + " - EventType: " + this.type;
	}

	public EventType getEventType() {
		return this.type;
	}
	
	public AuthenticatedSubject getSubject() {
		return this.subject;
	}

}
