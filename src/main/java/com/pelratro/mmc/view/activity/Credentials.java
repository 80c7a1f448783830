/*
 * Lets a user sign in with email and password, with Facebook or with Google+. Each path writes its
 * credentials or token onto the shared logged-in User, then closes this screen and starts
 * LoginProgress with the performLogin extra. The Facebook SDK delivers its result through
 * onActivityResult into the callback manager. On the Google path, gplus() builds a client, and
 * resolveSignInError, onConnectionFailed and onActivityResult cycle through resolution screens
 * until onConnected fetches a token on a background task. The gPlusClicked flag stops a second
 * client from being started while one attempt is running.
 */
package com.pelratro.mmc.view.activity;

import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.filesystem.FileUtils;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.widget.ViewRevealAnimator;

import java.io.IOException;
import java.util.Arrays;

public class Credentials extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Created in onCreate and bound to the LoginManager callback; onActivityResult hands it every
	 * result that is not one of the Google sign-in cases, so that onSuccess, onError or onCancel
	 * can run.
	 */
	private CallbackManager callbackManager;

	/**
	 * Last failure recorded by onConnectionFailed; resolveSignInError launches a resolution only
	 * from this value, and while it is null it calls connect instead.
	 */
	private ConnectionResult result;

	/**
	 * True while a resolution screen started by resolveSignInError is pending; cleared when that
	 * screen returns OK or when it cannot be sent.
	 */
	private boolean intentInProgress;

	/**
	 * Lets gplus build and start only one client at a time; reset when Play services are missing,
	 * on connection failure, on token errors and when no token comes back.
	 */
	private boolean gPlusClicked;

	private GoogleApiClient client;

	private ViewRevealAnimator viewAnimator;

	private EditText username;

	private EditText password;

	private static final int REQUEST_CODE_SIGN_IN = 25401;

	private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 25402;

	private static final int AUTH_CODE_REQUEST_CODE = 25403;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credentials);

		username = (EditText)findViewById(R.id.username);
		password = (EditText)findViewById(R.id.password);

		// Fields are prefilled from the stored user unless it logged out, and an authenticated
		// user's email field is locked so only the password can change.
		User user = MyMusicCloud.getInstance().getLoggedUser();
		if (!user.isLogout()) {
			username.setText(user.getUsername());
			password.setText(user.getPassword());
		}

		if (user.isAuthenticated()) {
			username.setEnabled(false);
		}

		Button login = (Button)findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order and the first failure shows its alert. The emptiness checks
				// trim but the length check does not, so "   " counts as empty, "  x" passes with
				// length 3, and "ab" gets the minimum size message.
				if (username.getText().toString().trim().equals("")) {
					Utils.showAlert(Credentials.this, Utils.getString(R.string.email_empty_message));
				} else if (!Utils.isValidEmail(username.getText().toString())) {
					Utils.showAlert(Credentials.this, Utils.getString(R.string.invalid_email_message));
				} else if (password.getText().toString().trim().equals("")) {
					Utils.showAlert(Credentials.this, Utils.getString(R.string.password_empty_message));
				} else if (password.getText().toString().length() < 3) {
					Utils.showAlert(Credentials.this, Utils.getString(R.string.password_minimum_size_message));
				} else {
					login();
				}
			}
		});

		// The SDK is initialized before the callback manager is created and registered on the
		// LoginManager singleton.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onError(FacebookException e) {
				// Do nothing
			}

			@Override
			public void onCancel() {
				// Do nothing
			}

			@Override
			public void onSuccess(LoginResult loginResult) {

				// A success with a token clears email and password, so LoginProgress works from
				// the Facebook token; the trial flag is set to false.
				if (loginResult.getAccessToken() != null) {
					User user = MyMusicCloud.getInstance().getLoggedUser();

					Tracker tracker = MyMusicCloud.getInstance().getTracker();
					tracker.send(new HitBuilders.EventBuilder().setCategory("Registration").setAction("FacebookLoginStart").setLabel("GooglePlay").build());

					user.setUsername("");
					user.setPassword("");
					user.setFacebookToken(loginResult.getAccessToken().getToken());
					user.setTrial(false);

					// Finishing before starting LoginProgress keeps this screen out of the back
					// stack.
					finish();

					Intent intent = new Intent(Credentials.this, LoginProgress.class);
			    	intent.putExtra("com.pelratro.mmc.performLogin", true);
			    	startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful sign-in resolution reconnects, and a cancelled one leaves the client
		// as it is. Consent given on the authorization screen fetches the token again. Every other
		// request code, including REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES, goes to the Facebook
		// callback manager.
		if (requestCode == REQUEST_CODE_SIGN_IN && resultCode == RESULT_OK) {
			intentInProgress = false;
			// Connects only when no attempt is already running, so a second connect is not
			// started.
			if (!client.isConnecting()) {
				client.connect();
			}
		} else if (requestCode == AUTH_CODE_REQUEST_CODE && resultCode == RESULT_OK) {
			onConnected(null);
		} else if (requestCode == REQUEST_CODE_SIGN_IN && resultCode == RESULT_CANCELED) {
			// Do nothing
		} else {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A pending login message is shown once and then cleared, so a later resume does not show
		// it again.
		String message = MyMusicCloud.getInstance().getLoginMessage();
		if (message != null) {
			Utils.showAlert(this, message);
		}
		MyMusicCloud.getInstance().setLoginMessage(null);
	}

	/* -----------------------------------------------------------------------------------------------------------------------------------------
	 * Google delegates
	 * ----------------------------------------------------------------------------------------------------------------------------------------- */

	public void gplus(View view) {

        // Ignores taps while an attempt started by an earlier tap is still running.
        if (!gPlusClicked) {
        	gPlusClicked = true;
        	client = new GoogleApiClient.Builder(this, this, this)
		    .addScope(Plus.SCOPE_PLUS_LOGIN)
			.addScope(Plus.SCOPE_PLUS_PROFILE)
	        .addApi(Plus.API)
	        .build();

			// If Play services are not usable, the platform error dialog appears when the user can
			// fix it; the client is not connected and the flag is reset so the button works again.
			int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Credentials.this);
			if (available != ConnectionResult.SUCCESS) {
				if (GooglePlayServicesUtil.isUserRecoverableError(available)) {
					GooglePlayServicesUtil.getErrorDialog(available, this, REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES).show();
				}
				gPlusClicked = false;
			} else {

				// On the first tap no failure is recorded yet, so resolveSignInError falls through
				// to connect. The client is also published on MyMusicCloud.
				if (!client.isConnecting()) {
					resolveSignInError();
				}

				MyMusicCloud.getInstance().setClient(client);
			}
        }
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		this.result = result;
		// While a resolution screen is showing, further failures are only recorded, not resolved
		// again. A failure without a resolution is reported, as connecting again would only fail
		// again.
		if (!intentInProgress && result.hasResolution()) {
			resolveSignInError();
		} else if (!intentInProgress) {
			Utils.showToast(getString(R.string.unexpected_error_message));
		}
		// Reset on every failure so a later tap on the Google button can start over.
		gPlusClicked = false;
	}

	@Override
	public void onConnected(Bundle connectionHint) {

		// GoogleAuthUtil.getToken blocks, so it runs on a worker thread; it needs the account name
		// of the connected client.
		AsyncTask<Object, Object, String> task = new AsyncTask<Object, Object, String>() {

			@Override
			protected String doInBackground(Object... params) {
				String token = null;

				Bundle appActivities = new Bundle();
				// An "oauth2:" prefix followed by space-separated scopes, the form GoogleAuthUtil
				// takes for a multi-scope token.
				String scopes = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me profile https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";
				try {
					token = GoogleAuthUtil.getToken(Credentials.this, Plus.AccountApi.getAccountName(client), scopes, appActivities);
		        } catch (IOException transientEx) {
		            gPlusClicked = false;
		        } catch (UserRecoverableAuthException e) {
		            // Starts the consent screen, whose result arrives as AUTH_CODE_REQUEST_CODE;
		            // the token stays null, so onPostExecute still shows the error toast.
		            startActivityForResult(e.getIntent(), AUTH_CODE_REQUEST_CODE);
		        } catch (GoogleAuthException authEx) {
		            gPlusClicked = false;
		        } catch (Exception e) {
		        	gPlusClicked = false;
		        	// Any other exception is rethrown unchecked from the worker thread.
		        	throw new RuntimeException(e);
		        }
				return token;
			}

			@Override
			protected void onPostExecute(String token) {

				// A null or empty token resets the flag and shows a toast. A real token clears
				// email and password and stores the Google token; unlike the Facebook path, the
				// trial flag is left as it is.
				if (token != null && token.length() > 0) {
					User user = MyMusicCloud.getInstance().getLoggedUser();

					Tracker tracker = MyMusicCloud.getInstance().getTracker();
					tracker.send(new HitBuilders.EventBuilder().setCategory("Registration").setAction("GoogleLoginStart").setLabel("GooglePlay").build());

					user.setUsername("");
					user.setPassword("");
					user.setGoogleToken(token);

					finish();

					Intent intent = new Intent(Credentials.this, LoginProgress.class);
			    	intent.putExtra("com.pelratro.mmc.performLogin", true);
			    	startActivity(intent);
				} else {
					gPlusClicked = false;
					Utils.showToast(Credentials.this.getString(R.string.unexpected_error_message));
				}
			}
		};
		task.execute(new Object());
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Only a lost service connection triggers a reconnect; other causes do nothing here.
		if (cause == CAUSE_SERVICE_DISCONNECTED) {
			client.connect();
		}
	}

	/**
	 * Finishes first, then stores the typed email and password on the shared user, marks it as not
	 * trial, starts LoginProgress with performLogin and sends the submit event.
	 */
	public void login() {
    	finish();

		User user = MyMusicCloud.getInstance().getLoggedUser();
		user.setUsername(username.getText().toString());
		user.setPassword(password.getText().toString());
		user.setTrial(false);

		Intent intent = new Intent(this, LoginProgress.class);
    	intent.putExtra("com.pelratro.mmc.performLogin", true);
    	startActivity(intent);

    	Tracker tracker = MyMusicCloud.getInstance().getTracker();
		tracker.send(new HitBuilders.EventBuilder().setCategory("Registration").setAction("MMCLoginSubmit").setLabel("GooglePlay").build());
    }

	@Override
	public void onBackPressed() {
		// After the default handling closes this screen, the Login screen is started again.
		super.onBackPressed();

		startActivity(new Intent(Credentials.this, Login.class));
	}

	/* -----------------------------------------------------------------------------------------------------------------------------------------
	 * Facebook delegates
	 * ----------------------------------------------------------------------------------------------------------------------------------------- */

	public void facebook(View view) {
		// Facebook login is offered only when FileUtils reports a main folder; it asks for the
		// email read permission only.
		if (FileUtils.getMainFolder() != null) {
			LoginManager.getInstance().logInWithReadPermissions(Credentials.this, Arrays.asList("email"));
		} else {
			Utils.showAlert(this, Utils.getString(R.string.no_sdcard_message));
		}
	}

	/**
	 * With a resolvable failure, starts its screen under REQUEST_CODE_SIGN_IN and sets
	 * intentInProgress so onConnectionFailed does not launch another. If that send fails, or
	 * nothing can be resolved, it clears the flag and connects, which may lead back into
	 * onConnectionFailed.
	 */
	private void resolveSignInError() {
		if (result != null && result.hasResolution()) {
		    try {
		        intentInProgress = true;
		        result.startResolutionForResult(Credentials.this, REQUEST_CODE_SIGN_IN);
		    } catch (IntentSender.SendIntentException e) {
		        intentInProgress = false;
		        client.connect();
		    }
		} else {
		    intentInProgress = false;
		    client.connect();
		}
	}
}
