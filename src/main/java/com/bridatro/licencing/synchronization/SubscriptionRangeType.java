package com.bridatro.licencing.synchronization;

/* Date based or time based subscription model
 * Volume/Issue based subscription model.
 */
public enum SubscriptionRangeType
{
	/**
	 * Renaming a constant changes its name() and the strings valueOf accepts.
	 */
	Date,
	VolumeIssue
}
