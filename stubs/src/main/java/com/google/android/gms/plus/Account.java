/*
 * Stand-in for Google Play services Plus: the account API (see Plus.AccountApi).
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {

	String getAccountName(GoogleApiClient googleApiClient);

	void clearDefaultAccount(GoogleApiClient googleApiClient);
}
