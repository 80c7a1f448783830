/*
 * Stand-in for the Intercom Android SDK 1.x: the identity of a registered user (sent nowhere).
 */
package io.intercom.android.sdk.identity;

public class Registration {

	public Registration withUserId(String userId) {
		return this;
	}

	public Registration withEmail(String email) {
		return this;
	}
}
