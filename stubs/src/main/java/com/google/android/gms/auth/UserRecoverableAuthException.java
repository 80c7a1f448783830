/*
 * Stand-in for Google Play services Auth: a token failure the user could fix on the screen its
 * intent opens. The stand-in GoogleAuthUtil never throws it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
