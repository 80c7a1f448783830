/*
 * Stand-in for the Intercom Android SDK 1.x (customer messaging): accepts users, events and GCM
 * setup and sends nothing.
 */
package io.intercom.android.sdk;

import android.app.Application;
import android.net.Uri;

import io.intercom.android.sdk.identity.Registration;

import java.util.Map;

public class Intercom {

	private static final Intercom client = new Intercom();

	public static void initialize(Application application, String apiKey, String appId) {
	}

	public static Intercom client() {
		return client;
	}

	public void registerIdentifiedUser(Registration registration) {
	}

	public void registerUnidentifiedUser() {
	}

	public void reset() {
	}

	public void updateUser(Map<String, Object> attributes) {
	}

	public void logEvent(String name) {
	}

	public void logEvent(String name, Map<String, ?> metaData) {
	}

	public void setupGCM(String regId, int notificationIcon) {
	}

	public void openGCMMessage(Uri uri) {
	}
}
