/*
 * Stand-in for Google Play services (common): the stand-in family counts as installed, so the
 * callers go on to GoogleApiClient, GCM and the rest of the stand-ins.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS here, while the library checks the installed Play services app;
		// isUserRecoverableError is likewise fixed to false.
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	/**
	 * Only reached for an error code, which the stand-in never reports.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return null;
	}
}
