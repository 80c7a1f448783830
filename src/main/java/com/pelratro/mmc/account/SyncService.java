/*
 * Hands the sync framework the binder of one SyncAdapter, built lazily on the first onCreate and
 * shared by all later instances of this service.
 */
package com.pelratro.mmc.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Creates a service used to synchronize accounts.
 * 
 */
public class SyncService extends Service {

	private static SyncAdapter instance;
	private static final Object lock = new Object();

	@Override
	public void onCreate() {
		// The lock stops two creations from each building an adapter.
		synchronized (lock) {
			if (instance == null) {
				instance = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return instance.getSyncAdapterBinder();
	}

}
