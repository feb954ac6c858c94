/*
 * Choices for how a subscription model sets an access start or end boundary.
 */
package com.bridatro.licencing.synchronization;

public enum SubscriptionAccessBoundaryRule {
	CurrentDate,
	CurrentYear,
	EndGrace,
	DaysAhead,
	Forever
}
