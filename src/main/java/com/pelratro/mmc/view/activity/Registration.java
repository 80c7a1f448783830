/*
 * Runs the sign-up screen, which offers three routes: an email/password form, Facebook login and
 * Google+ sign in. Each route writes its credentials or token onto the shared logged user from
 * MyMusicCloud, finishes this activity and starts LoginProgress with the performLogin extra set.
 * The Google route is a chain: gplus builds the client and checks Play services,
 * resolveSignInError either connects or launches a resolution, onConnectionFailed stores the
 * failure and retries, and onConnected fetches an OAuth token off the main thread.
 * onActivityResult routes returning resolutions, consent screens and Facebook results back into
 * these steps.
 */
package com.pelratro.mmc.view.activity;

import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

import java.io.IOException;
import java.util.Arrays;

public class Registration extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

  /**
   * These request codes tell apart the results arriving in onActivityResult; 25402 is only handed
   * to the Play services error dialog and matches no branch there, so it falls through to the
   * Facebook callback manager.
   */
  private static final int REQUEST_CODE_SIGN_IN = 25401;
  private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 25402;
  private static final int AUTH_CODE_REQUEST_CODE = 25403;

  private EditText username;
  private EditText fullName;
  private EditText password;
  private EditText confirmPassword;

  /**
   * Last failed Google connection, stored by onConnectionFailed and read by resolveSignInError to
   * start its resolution.
   */
  private ConnectionResult result;
  private GoogleApiClient client;
  /**
   * Blocks gplus from starting a second sign in while one is running; each failure path sets it
   * back to false so the button works again.
   */
  private boolean gPlusClicked;
  /**
   * True while a resolution activity is on screen, so onConnectionFailed only stores new failures
   * instead of launching another resolution or a toast.
   */
  private boolean intentInProgress;

  private CallbackManager callbackManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.registration);

    username = (EditText) this.findViewById(R.id.username);
    fullName = (EditText) this.findViewById(R.id.fullName);
    password = (EditText) this.findViewById(R.id.password);
    confirmPassword = (EditText) this.findViewById(R.id.confirmPassword);

    TextView terms = (TextView) this.findViewById(R.id.terms);
    String text = this.getResources().getString(R.string.terms) ;

    SpannableString content = new SpannableString(text);
    content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
    terms.setText(content);

    terms.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Go to Terms and Conditions
          startActivity(new Intent(Registration.this, TermsAndConditions.class));
        }
      }
    );

    // The form is refilled from the shared user unless it is logged out, so earlier input survives
    // a return to this screen.
    User user = MyMusicCloud.getInstance().getLoggedUser();
    if (!user.isLogout()) {
      username.setText(user.getUsername());
      fullName.setText(user.getFirstName());
      password.setText(user.getPassword());
      confirmPassword.setText(user.getPassword());
    }

    Button join = (Button) this.findViewById(R.id.join);
    join.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Set before validation, so the flag stays true even when a check below fails.
          MyMusicCloud.getInstance().setRegistrationProcess(true);

          // Only the first failing check is shown; e.g. password "ab" with the same confirmation
          // passes the empty and equality checks and then fails the length check (2 < 3). The
          // empty checks use trimmed text, the email and length checks the raw text.
          if (username.getText().toString().trim().equals("")) {
            Utils.showAlert(Registration.this, Utils.getString(R.string.email_empty_message));
          } else if (!Utils.isValidEmail(username.getText().toString())) {
            Utils.showAlert(Registration.this, Utils.getString(R.string.invalid_email_message));
          } else if (fullName.getText().toString().trim().equals("")) {
            Utils.showAlert(Registration.this, Utils.getString(R.string.full_name_empty_message));
          } else if (password.getText().toString().trim().equals("")) {
            Utils.showAlert(Registration.this, Utils.getString(R.string.password_empty_message));
          } else if (!password.getText().toString().equals(confirmPassword.getText().toString())) {
            Utils.showAlert(Registration.this, Utils.getString(R.string.password_is_not_the_same_message));
          } else if (password.getText().toString().length() < 3) {
            Utils.showAlert(Registration.this, Utils.getString(R.string.password_minimum_size_message));
          } else {
            register();
          }
        }
      }
    );

    // The SDK is initialised before the callback manager and login manager are used; Facebook
    // results reach the callback below only through callbackManager.onActivityResult.
    FacebookSdk.sdkInitialize(getApplicationContext());
    callbackManager = CallbackManager.Factory.create();
    LoginManager.getInstance().registerCallback(callbackManager,new FacebookCallback<LoginResult>() {        
      @Override
      public void onSuccess(LoginResult loginResult) {
        // A success without an access token does nothing, just like cancel and error.
        if (loginResult.getAccessToken() != null) {
          final User user = MyMusicCloud.getInstance().getLoggedUser();
          Tracker tracker = MyMusicCloud.getInstance().getTracker();
          tracker.send(
            new HitBuilders.EventBuilder()
              .setCategory("Registration")
              .setAction("FacebookLoginStart")
              .setLabel("GooglePlay").build()
          );

          // The form credentials are blanked so only the Facebook token is left on the shared user
          // for the login LoginProgress is asked to perform.
          user.setUsername("");
          user.setPassword("");
          user.setFacebookToken(loginResult.getAccessToken().getToken());
          user.setTrial(false);

          // Finishing before starting LoginProgress keeps this screen off the back stack.
          finish();

          Intent intent = new Intent(Registration.this, LoginProgress.class);
          intent.putExtra("com.pelratro.mmc.performLogin", true);
          startActivity(intent);
        }
      }
      @Override
      public void onCancel() {}
      @Override
      public void onError(FacebookException exception) {}
    });
  }

  @Override
  public void onBackPressed() {
    // The registration flag is cleared and Login opened explicitly, then the default back handling
    // finishes this activity.
    MyMusicCloud.getInstance().setRegistrationProcess(false);
    startActivity(new Intent(Registration.this, Login.class));
    super.onBackPressed();
  }

  /**
   * Copies the validated form onto the shared user, marks it non-trial, hands off to LoginProgress
   * the same way the social routes do, and only then sends the join event.
   */
  public void register() {
    User user = MyMusicCloud.getInstance().getLoggedUser();

    user.setUsername(username.getText().toString());
    user.setFirstName(fullName.getText().toString());
    user.setPassword(password.getText().toString());
    user.setTrial(false);

    finish();

    Intent intent = new Intent(Registration.this, LoginProgress.class);
    intent.putExtra("com.pelratro.mmc.performLogin", true);
    startActivity(intent);

    Tracker tracker = MyMusicCloud.getInstance().getTracker();
    tracker.send(
      new HitBuilders.EventBuilder()
        .setCategory("Registration")
        .setAction("MMCJoinSubmit")
        .setLabel("GooglePlay").build()
    );
  }

  @Override
  public void onResume() {
    super.onResume();

    // A pending login message is shown once: it is cleared below whether or not it was set, and
    // any Facebook session is logged out when it is present.
    String message = MyMusicCloud.getInstance().getLoginMessage();

    if (message != null) {
      LoginManager.getInstance().logOut();

      Utils.showAlert(this, message);
    }

    MyMusicCloud.getInstance().setLoginMessage(null);
  }

  @Override
  public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    super.onActivityResult(requestCode, responseCode, intent);

    // A successful Google resolution reconnects the client and a cancelled one is dropped. Consent
    // given on the authorization screen fetches the token again. Every other result goes to the
    // Facebook callback manager.
    if (requestCode == REQUEST_CODE_SIGN_IN && responseCode == RESULT_OK) {
      intentInProgress = false;

      // connect is skipped while a connection attempt is already running.
      if (!client.isConnecting()) {
        client.connect();
      }
    } else if (requestCode == AUTH_CODE_REQUEST_CODE && responseCode == RESULT_OK) {
      // Consent was granted on the authorization screen, so the token fetch in onConnected runs
      // again.
      onConnected(null);
    } else if (requestCode != REQUEST_CODE_SIGN_IN || responseCode != RESULT_CANCELED) {
      callbackManager.onActivityResult(requestCode, responseCode, intent);
    }
  }

  // GooglePlus Sign in Button
  public void gplus(View view) {
    // Repeat taps are ignored until a failure path resets gPlusClicked.
    if (!gPlusClicked) {
      gPlusClicked = true;
      MyMusicCloud.getInstance().setRegistrationProcess(false);

      // This activity is both the connection and the failure listener, so the client's outcome
      // arrives in onConnected or onConnectionFailed.
      client = new GoogleApiClient.Builder(this, this, this)
        .addScope(Plus.SCOPE_PLUS_LOGIN)
        .addScope(Plus.SCOPE_PLUS_PROFILE)
        .addApi(Plus.API)
        .build();

      // When Play services are missing, a dialog is shown only for recoverable errors, and in
      // every missing case gPlusClicked is reset and no connection is attempted.
      int availableSystem = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

      if (availableSystem != ConnectionResult.SUCCESS) {
        if (GooglePlayServicesUtil.isUserRecoverableError(availableSystem)) {
          GooglePlayServicesUtil.getErrorDialog(availableSystem, this, REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES).show();
        }

        gPlusClicked = false;
      } else {
        // On a first tap result is still null, so resolveSignInError simply connects.
        if (!client.isConnecting()) {
          resolveSignInError();
        }

        MyMusicCloud.getInstance().setClient(client);
      }
    }
  }

  /**
   * Facebook login needs the main folder; without it the no-SD-card alert is shown and no login
   * starts. Only the email read permission is requested.
   */
  public void facebook(View view) {
    if (FileUtils.getMainFolder() != null) {
      MyMusicCloud.getInstance().setRegistrationProcess(false);

      LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
    } else {
      Utils.showAlert(this, Utils.getString(R.string.no_sdcard_message));
    }
  }

  /* A helper method to resolve the current ConnectionResult error. */
  private void resolveSignInError() {
    // A stored failure with a resolution launches that resolution; otherwise, and when its intent
    // cannot be sent, the client connects again.
    if (result != null && result.hasResolution()) {
      try {
        intentInProgress = true;
        result.startResolutionForResult(this, REQUEST_CODE_SIGN_IN);
      } catch (IntentSender.SendIntentException e) {
        // The intent was canceled before it was sent.
        intentInProgress = false;
        client.connect();
      }
    } else {
      intentInProgress = false;
      client.connect();
    }
  }

  @Override
  public void onConnectionFailed(ConnectionResult result) {
    // Saved so resolveSignInError can start this failure's resolution. A failure without one
    // is reported, as connecting again would only fail again.
    this.result = result;

    // Every branch resets gPlusClicked, including the one where a resolution is already showing
    // and the failure is only stored.
    if (!intentInProgress && result.hasResolution()) {
      resolveSignInError();
    } else if (!intentInProgress) {
      Utils.showToast(getString(R.string.unexpected_error_message));
    }

    gPlusClicked = false;
  }

  @Override
  public void onConnected(Bundle connectionHint) {
    // The token is fetched in an AsyncTask because GoogleAuthUtil.getToken blocks.
    AsyncTask<Object, Object, String> task = new AsyncTask<Object, Object, String>() {
      @Override
      protected String doInBackground(Object... params) {
        // GoogleAuthUtil expects the "oauth2:" prefix followed by space-separated scopes.
        final String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login " +
          "https://www.googleapis.com/auth/plus.me " +
          "profile " + "https://www.googleapis.com/auth/userinfo.email " +
          "https://www.googleapis.com/auth/userinfo.profile";

        Bundle appActivitiesBundle = new Bundle();
        String token = null;

        try {
          // The account name is read from the connected client, so this only works after a
          // successful connect.
          token = GoogleAuthUtil.getToken(
            Registration.this,
            Plus.AccountApi.getAccountName(client),
            SCOPE,
            appActivitiesBundle);
        } catch (IOException ioe) {
          gPlusClicked = false;
        } catch (UserRecoverableAuthException userRecoverableException) {
          // Launches the consent screen; the token stays null for this run, so onPostExecute shows
          // the error toast, and approval comes back as AUTH_CODE_REQUEST_CODE to start a new
          // fetch.
          startActivityForResult(userRecoverableException.getIntent(), AUTH_CODE_REQUEST_CODE);
        } catch (GoogleAuthException e) {
          gPlusClicked = false;
        } catch (Exception e) {
          gPlusClicked = false;
          // Any other exception is rethrown wrapped, after gPlusClicked is reset.
          throw new RuntimeException(e);
        }

        return token;
      }

      @Override
      protected void onPostExecute(String token) {
        // A null or empty token resets the button and shows a toast; a real one is stored on the
        // user and handed to LoginProgress.
        if (token != null && token.length() > 0) {
          User user = MyMusicCloud.getInstance().getLoggedUser();
          Tracker tracker = MyMusicCloud.getInstance().getTracker();
          tracker.send(
            new HitBuilders.EventBuilder()
              .setCategory("Registration")
              .setAction("GoogleLoginStart")
              .setLabel("GooglePlay").build()
          );

          user.setUsername("");
          user.setPassword("");
          user.setGoogleToken(token);

          finish();

          Intent intent = new Intent(Registration.this, LoginProgress.class);
          intent.putExtra("com.pelratro.mmc.performLogin", true);
          startActivity(intent);
        } else {
          gPlusClicked = false;
          Utils.showToast(getString(R.string.unexpected_error_message));
        }
      }
    };

    task.execute(new Object());
  }

  @Override
  public void onConnectionSuspended(int cause) {
    // The client reconnects only when the service was disconnected; other suspension causes are
    // ignored here.
    if (cause == CAUSE_SERVICE_DISCONNECTED) {
      client.connect();
    }
  }
}
