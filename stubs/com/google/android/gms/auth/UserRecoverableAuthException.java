/*
 * Stand-in for Google Play services' UserRecoverableAuthException: carries the intent of the screen
 * where the user can grant access.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends Exception {
	private static final long serialVersionUID = 1L;
	private final Intent intent;

	public UserRecoverableAuthException(String msg, Intent intent) {
		super(msg);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
