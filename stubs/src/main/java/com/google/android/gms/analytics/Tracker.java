/*
 * Stand-in for Google Play services Analytics (GA v4): a tracker that accepts hits and sends
 * nothing.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	public void send(Map<String, String> params) {
	}

	/**
	 * The value is not kept, so later hits carry nothing.
	 */
	public void set(String key, String value) {
	}

	public void setScreenName(String screenName) {
	}
}
