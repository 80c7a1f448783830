/*
 * Stand-in for Google Play services Plus (Google+ sign-in): the API, its scopes and AccountApi.
 * No Google account is on the stand-in device, so sign-in never yields an account.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {

	public static final Api<PlusOptions> API = new Api<PlusOptions>();

	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

	public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

	public static final Account AccountApi = new Account() {

		/**
		 * No account is signed in, so there is none to name.
		 */
		@Override
		public String getAccountName(GoogleApiClient googleApiClient) {
			return null;
		}

		// Does nothing here, while the library clears the account chosen for the client.
		@Override
		public void clearDefaultAccount(GoogleApiClient googleApiClient) {
		}
	};

	public static final class PlusOptions implements Api.ApiOptions.Optional {
	}
}
