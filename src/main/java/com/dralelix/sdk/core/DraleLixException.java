/*
 * Wraps a message string by handing it to the ValueWrapper constructor.
 */
package com.dralelix.sdk.core;

public class DraleLixException extends ValueWrapper {
	
	public DraleLixException(String message) {
		super(message);
	}
	
}
