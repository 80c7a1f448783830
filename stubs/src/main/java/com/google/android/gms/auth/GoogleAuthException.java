/*
 * Stand-in for Google Play services Auth: a failure to get a Google token.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
