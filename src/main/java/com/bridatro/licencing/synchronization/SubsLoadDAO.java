/*
 * Loads the products and a string-keyed map of subscription models, either call failing with
 * LicenceSynchronizationException.
 */
package com.bridatro.licencing.synchronization;

import java.util.Map;

public interface SubsLoadDAO
{
	Product[] getProducts() 
		throws LicenceSynchronizationException;

	Map<String, SubscriptionModel> getSubsModels() 
		throws LicenceSynchronizationException;
}
