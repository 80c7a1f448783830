/*
 * Stand-in for Google Play services Auth: no Google account is on the stand-in device, so no
 * token is ever given.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {

	/**
	 * All arguments are ignored and the call never blocks.
	 */
	public static String getToken(Context context, String accountName, String scope, Bundle extras) throws IOException, UserRecoverableAuthException, GoogleAuthException {
		throw new GoogleAuthException("No Google account");
	}
}
