/*
 * Confirms logout and, on confirmation, tears down the signed-in session. The logout handler stops
 * downloads, notifies any registered event listener with LOGOUT, signs out of Facebook, clears the
 * database, finishes the app singleton, wipes preferences and stops the player. It then asks the
 * AccountManager to remove each device account of type com.pelratro.mmc. After dismissing, it
 * deletes several per-user keys, broadcasts com.pelratro.mmc.logout locally, opens Login and, on
 * API 15 or later, resets Intercom.
 */
package com.pelratro.mmc.view.dialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;

import com.facebook.login.LoginManager;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.gear.EventType;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.player.MediaDownloadManager;
import com.pelratro.mmc.view.activity.Login;

import io.intercom.android.sdk.Intercom;

public class LogoutPopup extends Dialog {
	/**
	 * Used for the local broadcast and to launch Login; the account lookup uses getContext()
	 * instead.
	 */
	private Context context;

	public LogoutPopup(Context context) {
		super(context);
		this.context = context;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.logout_popup);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		Button logout = (Button) findViewById(R.id.logout);
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaDownloadManager.getInstance().stopAllDownloads();
				// The event listener is optional, so it is checked for null before LOGOUT is sent.
				if(MyMusicCloud.getInstance().getEventListener()!= null){
					MyMusicCloud.getInstance().getEventListener().onEvent(EventType.LOGOUT);
				}
				// log out of facebook
				LoginManager.getInstance().logOut();  

				GenericDAO.getInstance().clearDatabase();
				MyMusicCloud.getInstance().finish();
				MyMusicCloud.getInstance().clearPreferences();
				MyMusicCloud.getInstance().stopPlayer();
				// remove the app's accounts from the device
				AccountManager accountManager = AccountManager.get(getContext());
				// AccountManager returns an empty array, not null, when no account of this type
				// exists; that case is handled below.
				Account[] accounts = accountManager.getAccountsByType("com.pelratro.mmc");
				// Account removal reports back on this background looper rather than the UI
				// thread. The callback quits the thread; with no account it is quit at once.
				HandlerThread thread = new HandlerThread("SyncAdapter");
				// The thread must be started before getLooper() is called, because a HandlerThread
				// that has not started has no looper to hand out.
				thread.start();
				Handler handler = new Handler(thread.getLooper());		
				if (accounts.length == 0) {
					thread.quit();
				}
				// One removeAccount request per account, all posting their callbacks to the same
				// background handler.
				for (Account account : accounts) {
					accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
						@Override
						public void run(AccountManagerFuture<Boolean> future) {
							thread.quit();
						}		 
					}, handler);
				}
				dismiss();

				// clear the per-user flags
				MyMusicCloud.getInstance().removeKey("USER_HAS_PLAYED");
				MyMusicCloud.getInstance().removeKey("LAUNCH_TIMES");
				MyMusicCloud.getInstance().removeKey("SHOW_TRIAL_FLOW");
				MyMusicCloud.getInstance().removeKey("CREDIT_CARD_HAS_BEEN_PROVIDED");
				MyMusicCloud.getInstance().removeKey("FACEBOOK_REGISTRATION");
				
				// Sent through LocalBroadcastManager, so only receivers registered in this process
				// for this exact action string receive it.
				Intent intent = new Intent("com.pelratro.mmc.logout");
				LocalBroadcastManager.getInstance(LogoutPopup.this.context).sendBroadcast(intent);
				
				Intent login = new Intent(LogoutPopup.this.context, Login.class);
				LogoutPopup.this.context.startActivity(login);
				
				// The Intercom reset is the last step, run after Login has been launched and only
				// when the SDK level allows it.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
					Intercom.client().reset();
				}
			}
		});

		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only closes the dialog; no session state is touched.
				dismiss();
			}
		});
	}
}
