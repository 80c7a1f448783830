/*
 * Shows a spinner while the stored user is registered or logged in on a background thread, then
 * waits for the local "paginatedSyncQueue" broadcast to finish the flow. When that broadcast
 * arrives, the queueSynced receiver closes this screen, adds a platform account of type
 * "com.pelratro.mmc" with the user's password, marks it syncable and opens Main. Before the
 * attempt, onCreate drops a duplicate launcher instance, sets default configuration, sends a
 * one-time analytics event and sets offline mode. If the user is not authenticated and no login
 * was requested through the intent extra, control goes to Login instead.
 */
package com.pelratro.mmc.view.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ProgressBar;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelratro.mmc.MediaManager;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.Synchronize;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.fragment.Main;

public class LoginProgress extends BaseActivity {

	/**
	 * Runs when the queue sync completes, which is the only path from this screen into Main after
	 * a successful login. If the username is null or blank, the account is named after the
	 * app_name string. For example, a username of "  " trims to "" and takes that fallback.
	 */
	private BroadcastReceiver queueSynced = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AccountManager accountManager = AccountManager.get(LoginProgress.this);
			User user = MyMusicCloud.getInstance().getLoggedUser();
			LoginProgress.this.finish();
			
			String accountName = user.getUsername();
			if (accountName == null || accountName.trim().equals("")) {
				accountName = Utils.getString(R.string.app_name);
			}
			Account account = new Account(accountName, "com.pelratro.mmc");
			accountManager.addAccountExplicitly(account, user.getPassword(), null);
			// A syncable value of 1 lets the platform run syncs for the "com.pelratro.mmc.content"
			// authority on this account.
			ContentResolver.setIsSyncable(account, "com.pelratro.mmc.content", 1);
			
			// The queue update is reported before Main starts.
			MediaManager.getInstance().reportQueueUpdatedEvent();
			LoginProgress.this.startActivity(new Intent(LoginProgress.this, Main.class));
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registration comes before the early return below, so onDestroy always has a matching
		// registration to remove.
		LocalBroadcastManager.getInstance (this).registerReceiver (queueSynced, new IntentFilter("com.pelratro.mmc.paginatedSyncQueue"));

		// When the launcher relaunches the app while its task already holds other activities, this
		// new instance closes at once, so the existing task comes forward and login does not start
		// again.
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			String action = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) 
					&& action != null
					&& action.equals(Intent.ACTION_MAIN)) {
				finish();
				return;
			}
		}
				
		// The default of "1" is written only when the key has no value, so an existing setting is
		// kept.
		String downloadQ = MyMusicCloud.getInstance().getConfiguration("downloadQ");
		if (downloadQ == null) {
			MyMusicCloud.getInstance().setConfigurationKey("downloadQ", "1");
		}
		NetworkManager.getInstance().addDefaultHeader("MMC_REFERRER", "GooglePlay");
		// A null "firstRun" means this event has never been sent; setting the key afterwards
		// limits it to one send.
		String firstRun = MyMusicCloud.getInstance().getConfiguration("firstRun");
		if (firstRun == null) {
			Tracker tracker = MyMusicCloud.getInstance().getTracker();
			tracker.send(new HitBuilders.EventBuilder()
				.setCategory("Registration").setAction("FirstRun").setLabel("GooglePlay").build());
			MyMusicCloud.getInstance().setConfigurationKey("firstRun", "1");
		}
		// Offline mode follows connectivity at the moment this screen is created.
		MyMusicCloud.getInstance().setOfflineMode(!NetworkManager.getInstance().isConnectionAvailable(MyMusicCloud.getInstance()));
		
		setContentView(R.layout.login_progress);
		
		ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.loading);
		progressBar.getIndeterminateDrawable().setColorFilter(0xFF00A4E7, PorterDuff.Mode.SRC_IN);
		
        final User user = MyMusicCloud.getInstance().getLoggedUser();
        // The "performLogin" extra forces a login attempt even when the user is not yet
        // authenticated.
        boolean performLogin = this.getIntent().getBooleanExtra("com.pelratro.mmc.performLogin", false);
        AccountManager accountManager = AccountManager.get(this);
    	if (!user.isAuthenticated() && !performLogin) {
    		// A user who logged out goes straight to Login. Otherwise, every account of this type
    		// is removed first, and the empty callback ignores the results.
    		if (user.isLogout()) 
			{
    			startActivity(new Intent(this, Login.class));
        		finish();
			}
    		else
    		{
	    		 Account accounts[] = accountManager.getAccountsByType("com.pelratro.mmc");
	    		 for (Account account : accounts)
	    		 {
	    			 accountManager.removeAccount(account, new AccountManagerCallback<Boolean>(){
	
						@Override
						public void run(AccountManagerFuture<Boolean> future) {}
	    			 }, new Handler());
	    		 } 
	
				startActivity(new Intent(this, Login.class));
		    	finish();
    		}
    	}
    	else {
			// Network calls run off the main thread. A Facebook user who did not register through
			// Facebook skips the trial flow and is marked as having provided a card. A user who
			// did register through Facebook gets the trial flow. Flags for other users are left
			// unchanged.
			new Thread() {
				@Override
				public void run() {
					boolean result = false;
					if (Utils.isFacebookUser() && !MyMusicCloud.getInstance().getBooleanValueByKey("FACEBOOK_REGISTRATION")) {
						
						MyMusicCloud.getInstance().setBooleanValue("SHOW_TRIAL_FLOW", false);
						MyMusicCloud.getInstance().setBooleanValue("CREDIT_CARD_HAS_BEEN_PROVIDED", true);
						user.setTrial(false);
						
					} else if (Utils.isFacebookUser() && MyMusicCloud.getInstance().getBooleanValueByKey("FACEBOOK_REGISTRATION")) {
						MyMusicCloud.getInstance().setBooleanValue("SHOW_TRIAL_FLOW", true);
						user.setTrial(true);
					}
					
					if (MyMusicCloud.getInstance().isRegistrationProcess()) {
						result = Synchronize.getInstance().register(user);
					} else {
						result = Synchronize.getInstance().login(user);
					}
					// On failure the user returns to Login. On success nothing happens here, and
					// the screen waits for the queueSynced broadcast.
					if (result == false) {
						LoginProgress.this.finish();
						LoginProgress.this.startActivity(new Intent(LoginProgress.this, Login.class));
					}
				}
			}.start();
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
    }
	
	@Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance (this).unregisterReceiver (queueSynced);
	}
	
	/**
	 * Back is ignored so the user cannot leave while login is in progress.
	 */
	@Override
	public void onBackPressed()
	{
		return;
	}
}
