package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's DialogError (sign-in service not available here).
 */
public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
