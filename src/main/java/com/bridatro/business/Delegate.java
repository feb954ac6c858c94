package com.bridatro.business;

/**
 * Marks a business delegate: a class that hides from its callers how a business service is found
 * and called.
 */
public interface Delegate {
}
