package com.pelratro.mmc.account;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.facebook.login.LoginManager;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.model.User;

/**
 * Creates a service used to authenticate accounts.
 *
 */
public class AuthenticatorService extends Service {
	
	private Authenticator authenticator;

	@Override
	public void onCreate() {
		// The authenticator is created once per service instance, and onBind hands out its binder.
		authenticator = new Authenticator(this);		
	}

	@Override
	public void onDestroy() {
		User loggedUser = MyMusicCloud.getInstance().getLoggedUser();
		
		// Only when the app's account was removed (from the system settings) while an
		// authenticated user is still logged in, sign out of Facebook, wipe local data, close the
		// main activity and stop playback.
		if (loggedUser != null && loggedUser.isAuthenticated() && AccountManager.get(this).getAccountsByType("com.pelratro.mmc").length == 0) {
			// Logout of facebook "user"
			LoginManager.getInstance().logOut();
			// Clear all saved information
			GenericDAO.getInstance().clearDatabase();
			// Destroy the MMC activity
			MyMusicCloud.getInstance().finish();
			// Stop the player
			MyMusicCloud.getInstance().stopPlayer();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}

}
