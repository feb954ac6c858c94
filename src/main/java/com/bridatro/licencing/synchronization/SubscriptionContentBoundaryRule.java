/*
 * Choices for how a subscription model sets a content start or end boundary.
 */
package com.bridatro.licencing.synchronization;

public enum SubscriptionContentBoundaryRule {
	Date,
	DaysAgo,
	VolumeIssue,
	CurrentYear,
	CurrentVolume
}
