/*
 * Entry screen with login and join actions. Both first require a main folder, and are refused when
 * offline or when the user is already authenticated. Otherwise they set the registration flag,
 * send a tracking event and replace this screen with Credentials or Registration. onResume acts
 * only on a pending login message: during registration it reopens join, for a stored username it
 * reopens login, and otherwise it logs out of Facebook and shows the message once.
 */
package com.pelratro.mmc.view.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.filesystem.FileUtils;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.util.Utils;

import io.intercom.android.sdk.Intercom;

public class Login extends BaseActivity {

	private TextView login;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		login = (TextView)findViewById(R.id.login);
		// Underlines the whole label, from index 0 to its length.
		String text = getResources().getString(R.string.login);
		SpannableString content = new SpannableString(text);
		content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
		login.setText(content);
		
		// Intercom registration runs only on Ice Cream Sandwich MR1 and newer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			Intercom.client().registerUnidentifiedUser();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		String message = MyMusicCloud.getInstance().getLoginMessage();
		User user = MyMusicCloud.getInstance().getLoggedUser();

		// Without a pending message nothing is done.
		if (message != null) {
			if (MyMusicCloud.getInstance().isRegistrationProcess()) {
				join(null);
			} else {
				if (user.getUsername() != null && !user.getUsername().equals("")) {
					login(null);
				} else {
					// With no stored username, the Facebook session is logged out and the message
					// is shown and then cleared.
					LoginManager.getInstance().logOut();
					if (message != null) {
						Utils.showAlert(Login.this, message);
					}
					MyMusicCloud.getInstance().setLoginMessage(null);
				}
			}
		}
	}

	public void login(final View view) {
		if (FileUtils.getMainFolder() != null) {
			// Login is refused when offline, or when the user is authenticated and the password
			// was not changed; in that second case the pending login message is shown and cleared.
			if (MyMusicCloud.getInstance().isOfflineMode() || (MyMusicCloud.getInstance().getLoggedUser().isAuthenticated() && !MyMusicCloud.getInstance().isPasswordChanged())) {
				if (MyMusicCloud.getInstance().isOfflineMode()) {
					Utils.showAlert(Login.this, Utils.getString(R.string.network_error_message));
				} else {
					Utils.showAlert(Login.this, MyMusicCloud.getInstance().getLoginMessage());
					MyMusicCloud.getInstance().setLoginMessage(null);
				}
			} else {
				MyMusicCloud.getInstance().setRegistrationProcess(false);

				Tracker tracker = MyMusicCloud.getInstance().getTracker();
				tracker.send(new HitBuilders.EventBuilder().setCategory("Registration").setAction("MMCLoginStart").setLabel("GooglePlay").build());

		        // Finishing first keeps Login out of the back stack; Credentials starts it again
		        // on back.
		        finish();
		        startActivity(new Intent(this, Credentials.class));
			}
		} else {
			Utils.showAlert(this, Utils.getString(R.string.no_sdcard_message));
		}
	}

	public void join(final View view) {
		if (FileUtils.getMainFolder() != null) {
			// Joining is refused when offline or already authenticated, and an authenticated user
			// who is online sees no alert.
			if (MyMusicCloud.getInstance().isOfflineMode() || MyMusicCloud.getInstance().getLoggedUser().isAuthenticated()) {
				if (MyMusicCloud.getInstance().isOfflineMode()) {
					Utils.showAlert(Login.this, Utils.getString(R.string.network_error_message));
					MyMusicCloud.getInstance().setLoginMessage(null);
				}
			} else {
				MyMusicCloud.getInstance().setRegistrationProcess(true);

				Tracker tracker = MyMusicCloud.getInstance().getTracker();
				tracker.send(new HitBuilders.EventBuilder().setCategory("Registration").setAction("MMCJoinStart").setLabel("GooglePlay").build());

		        finish();
		        startActivity(new Intent(this, Registration.class));
		    }
		} else {
			Utils.showAlert(this, Utils.getString(R.string.no_sdcard_message));
		}
	}
}
