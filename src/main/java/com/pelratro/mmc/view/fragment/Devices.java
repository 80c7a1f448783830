/*
 * Shows the devices linked to the account in a list and lets the user deauthorize one, logging the
 * user out when that device's id matches the one from Utils.getDeviceId(). onCreate starts a
 * DevicesLoader unless offline mode is on, and deauthorize takes a view whose tag holds a Device,
 * asks for confirmation, then starts a DeauthorizeDeviceLoader. Both loaders show a progress popup
 * through publishProgress, run their request with NetworkManager's doRequestAndWait on the
 * background thread, and update the UI in onPostExecute. The device list is held by the
 * MyMusicCloud instance, and the adapter made by the first loader is reused by the second.
 */
package com.pelratro.mmc.view.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.facebook.login.LoginManager;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.gear.EventType;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.model.Device;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.json.DeauthorizeDeviceRequest;
import com.pelratro.mmc.synchronize.request.json.ListDeviceRequest;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.activity.Login;
import com.pelratro.mmc.view.adapter.DeviceAdapter;
import com.pelratro.mmc.view.dialog.ConfirmationPopup;
import com.pelratro.mmc.view.dialog.ProgressPopup;
import com.pelratro.mmc.view.listener.OnClickListener;

import java.util.Iterator;

public class Devices extends BaseFragmentActivity {
	private ListView list;
	private DeviceAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.devices);
        
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        list = (ListView) findViewById(R.id.list);
        
        // In offline mode no request is made and the list is left without an adapter.
        if (!MyMusicCloud.getInstance().isOfflineMode()) {
            task = new DevicesLoader().execute();
        }
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.account, menu);
		initChromecastMenu(menu);
        return true;
    }
	
	/**
	 * Expects the view's tag to be a Device. The logout flag picks the confirmation text and is
	 * passed on to the loader, and nothing runs unless the user confirms the popup.
	 */
	public void deauthorize(View v) {
		final Device device = (Device) v.getTag(); 
		final boolean logout = device.getId().equals(Utils.getDeviceId());
		
		ConfirmationPopup popup = new ConfirmationPopup(this, logout ? 
				getResources().getString(R.string.confirm_deauthorize_message_with_logout):
					getResources().getString(R.string.confirm_deauthorize_message), new OnClickListener() {
			@Override
			public void onClick() {
				// Kept in the task field inherited from the base activity, replacing any earlier
				// reference.
				task = new DeauthorizeDeviceLoader(device.getId(), logout).execute();
			}
		});
		
		popup.show();
	}
	
	/**
	 * Fetches the device list off the UI thread, then builds a new DeviceAdapter from the devices
	 * held by MyMusicCloud once the request call returns.
	 */
	class DevicesLoader extends AsyncTask<Void, Void, Void> {
		private ListDeviceRequest request;
		private ProgressPopup popup;
		
		@Override
		protected Void doInBackground(Void... params) {
			// publishProgress makes onProgressUpdate run on the UI thread, so the popup is created
			// there rather than on this background thread.
			publishProgress();
			
			request = new ListDeviceRequest();
			NetworkManager.getInstance().doRequestAndWait(request);
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			// Once the task is cancelled, no popup is created.
			if (!isCancelled()) {
				popup = new ProgressPopup(
						Devices.this, 
						R.string.processing_message, 
						false, true,
						null);
				popup.show();
			}
		}

		@Override
		protected void onPostExecute(Void value) {
			if (popup.isShowing()) {
				popup.dismiss();
			}
			
			// A null device list leaves the list as it was, while a non-null one, even an empty
			// one, gets a fresh adapter.
			if (MyMusicCloud.getInstance().getDevices() != null) {
				adapter = new DeviceAdapter(Devices.this, MyMusicCloud.getInstance().getDevices());
				list.setAdapter(adapter);
			}
		}
	}
	
	/**
	 * Deauthorizes one device by id, drops it from the shared device list, and if logout is set,
	 * tears down the whole local session and returns to the login screen.
	 */
	class DeauthorizeDeviceLoader extends AsyncTask<Void, Void, Void> {
		private DeauthorizeDeviceRequest request;
		private String deviceId;
		private boolean logout;
		private ProgressPopup popup;
		
		public DeauthorizeDeviceLoader(String deviceId, boolean logout) {
			this.deviceId = deviceId;
			this.logout = logout;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			publishProgress();
			
			request = new DeauthorizeDeviceRequest(deviceId);
			NetworkManager.getInstance().doRequestAndWait(request);
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			if (!isCancelled()) {
				popup = new ProgressPopup(
						Devices.this, 
						R.string.processing_message, 
						false, true,
						null);
				popup.show();
			}
		}

		@Override
		protected void onPostExecute(Void value) {
			if (popup.isShowing()) {
				popup.dismiss();
			}
			
			// The iterator's own remove is used so entries can be taken out while the list is
			// being walked, and every entry with the matching id is dropped.
			Iterator<Device> it = MyMusicCloud.getInstance().getDevices().iterator();
			
			while (it.hasNext()) {
				Device device = it.next();
				
				if (device.getId().equals(deviceId)) {
					it.remove();
				}
			}
			
			// The adapter is given the pruned list and told to redraw its rows.
			adapter.setElements(MyMusicCloud.getInstance().getDevices());
			adapter.notifyDataSetChanged();
			
			// Logout path: the steps below cancel downloads, notify the listener, sign out of the
			// Facebook SDK, clear the database, finish and stop the player through MyMusicCloud,
			// remove accounts and stored keys, broadcast the logout, and open Login.
			if (logout) {
				DownloadManager downloadManager;	    		
	    		DownloadManager.Query query = new DownloadManager.Query();
            	// The status constants are bit flags, so OR-ing them matches downloads in any of
            	// the four states, and successful downloads are left alone.
            	query.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_PAUSED
            			| DownloadManager.STATUS_RUNNING);
            	downloadManager = (DownloadManager) MyMusicCloud.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
            	Cursor cursor = downloadManager.query(query);
            	
            	while (cursor.moveToNext()) {
            		// Each matched download is removed by its id, and the cursor is closed once
            		// the rows run out.
            		long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            		downloadManager.remove(id);
            	}
            	cursor.close();
				
				if (MyMusicCloud.getInstance().getEventListener() != null) {
					MyMusicCloud.getInstance().getEventListener().onEvent(EventType.LOGOUT);
				}
				
				/* logout from Facebook */
				LoginManager.getInstance().logOut();
				
				/* clear database */
				GenericDAO.getInstance().clearDatabase();
				
				MyMusicCloud.getInstance().finish();
				
				/* stop the player */
				MyMusicCloud.getInstance().stopPlayer();
				
				/* remove the accounts from the system */
				AccountManager am = AccountManager.get(Devices.this);
				// Accounts of the app's own type are removed, with the callbacks posted to the
				// handler of a new HandlerThread, and the callback quits that thread.
				Account[] accounts = am.getAccountsByType("com.pelratro.mmc");
				final HandlerThread thread = new HandlerThread("SyncAdapter");
				thread.start();
				final Handler handler = new Handler(thread.getLooper());
				
				for (Account account : accounts) {
					am.removeAccount(account, new AccountManagerCallback<Boolean>() {
						@Override
						public void run(AccountManagerFuture<Boolean> future) {
							thread.quit();
						}
						
					}, handler);
				}
				
				/* remove the stored user preferences */
				MyMusicCloud.getInstance().removeKey("USER_HAS_PLAYED");
				MyMusicCloud.getInstance().removeKey("LAUNCH_TIMES");
				MyMusicCloud.getInstance().removeKey("SHOW_TRIAL_FLOW");
				MyMusicCloud.getInstance().removeKey("CREDIT_CARD_HAS_BEEN_PROVIDED");
				MyMusicCloud.getInstance().removeKey("FACEBOOK_REGISTRATION");
				
				// A local broadcast with the logout action reaches receivers registered in this
				// process, and the Login activity is then started.
				Intent intent = new Intent("com.pelratro.mmc.logout");
				LocalBroadcastManager.getInstance(Devices.this).sendBroadcast(intent);
				
				Intent activity = new Intent(Devices.this, Login.class);
		        startActivity(activity);
			}
		}
	}
}
