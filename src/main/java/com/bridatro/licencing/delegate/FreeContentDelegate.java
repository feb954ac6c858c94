/*
 * Answers whether a content type or item id is marked free, using two sets built once from the
 * constructor arrays; a null array gives an empty set, and neither set can change afterwards.
 */
package com.bridatro.licencing.delegate;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FreeContentDelegate {
	
	public static final String FREE_CONTENT_TYPES = "com.bridatro.licencing.FreeContentDelegate.FreeContentTypes";
	public static final String FREE_CONTENT_ITEMS = "com.bridatro.licencing.FreeContentDelegate.FreeContentItems";
	
	private final Set<String> freeContentTypes;
	private final Set<String> freeContentItems;
	public FreeContentDelegate(String[] contentTypes,String[] contentItems) {
		Set<String> set = new HashSet<String>();
		
		if(contentTypes != null) {
			for(String s : contentTypes) {
				set.add(s);
			}
		}
		
		freeContentTypes = Collections.unmodifiableSet(set);
		
		set = new HashSet<String>();
		
		if(contentItems != null) {
			for(String s : contentItems) {
				set.add(s);
			}
		}	
		
		freeContentItems = Collections.unmodifiableSet(set);
		
	}
	
	public boolean isFreeContentType(String contentType) {
		if(contentType != null) {
			//you can have combined types
			String [] types = contentType.split(",");
			for(String s:types) {
				if(freeContentTypes.contains(s)) return true;
			}
		}
		
		return false;
	}
	
	public boolean isFreeContentItem(String itemId) {
		return freeContentItems.contains(itemId);
	}

}
