package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's FacebookError (sign-in service not available here).
 */
public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
