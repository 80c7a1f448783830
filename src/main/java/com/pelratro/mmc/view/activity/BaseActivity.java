/*
 * Base activity that tells Google Analytics when each screen starts and stops, and gives
 * subclasses a ready-made receiver that closes the screen. Subclasses register that receiver with
 * LocalBroadcastManager themselves. onDestroy always unregisters it before the activity is torn
 * down.
 */
package com.pelratro.mmc.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * Base for the screens that carry no player (login, registration, onboarding, upgrade). Like
 * BaseFragmentActivity it reports each screen to Google Analytics between onStart and onStop.
 */
@SuppressWarnings("deprecation")
public abstract class BaseActivity extends ActionBarActivity {

	/**
	 * Finishes this screen. A subclass registers it for the broadcast that should close it (for
	 * example MusicFound for "com.pelratro.mmc.finish"); it is unregistered in onDestroy.
	 */
	protected BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Reported after super.onStart and paired with the stop report in onStop, so each visible
		// period is counted once.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		// Unregistering a receiver that was never registered does nothing.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}
}
