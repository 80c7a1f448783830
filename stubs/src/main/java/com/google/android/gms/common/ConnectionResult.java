/*
 * Stand-in for Google Play services (common): the result of a failed client connection. The
 * stand-in GoogleApiClient never fails, so no code here ever gets one.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

	public static final int SUCCESS = 0;

	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
	}
}
