/*
 * Plugs the app's account type into the Android account framework. A request from the system to
 * add an account becomes an intent for LoginProgress, and that intent carries the framework's
 * response object so the login screen can report back. confirmCredentials answers with null, and
 * every other operation is refused with UnsupportedOperationException.
 */
package com.pelratro.mmc.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelratro.mmc.view.activity.LoginProgress;

/**
 * Authenticator of the "com.pelratro.mmc" accounts, which exist only so the sync adapter can run.
 * The account is added by LoginProgress after a login, and the app keeps its own session, so no
 * token is handed out here.
 */
public class Authenticator extends AbstractAccountAuthenticator {

	/**
	 * Used only to build the login intent in addAccount; the superclass constructor receives it as
	 * well.
	 */
	private Context context;

	public Authenticator(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Adding an account from the system settings opens the app's login.
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		Intent intent = new Intent(context, LoginProgress.class);
		// The response object goes with the intent under the framework's key, so the started
		// activity can hand its result to the caller waiting in AccountManager.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle bundle = new Bundle();
		// Returning KEY_INTENT instead of an account name lets AccountManager start the activity
		// itself; no account is created here.
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		// Unlike the other unsupported operations, this one does not throw; callers get a null
		// result.
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		throw new UnsupportedOperationException();
	}
}
