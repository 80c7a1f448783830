/*
 * Holds process-wide state for the app as an Application subclass: a static instance set in
 * onCreate, session fields that stopTasks resets, and helpers over one SharedPreferences file
 * named "MyMusicCloudPreferences". onCreate sets up crash handling, starts the player and
 * connector services, listens for screen on/off, and on API 15+ sets up Intercom and a GCM
 * registration id, reusing a stored one or registering in the background with growing retry
 * delays. getInstance attaches a signal-strength listener on its own thread the first time it
 * runs, and getImageLoader builds one Picasso instance whose requests carry the session cookies
 * present when it is first built. Activity pause and resume are passed on to registered lifecycle
 * callbacks.
 */
package com.pelratro.mmc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.multidex.MultiDexApplication;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.Spanned;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

import com.android.vending.billing.util.IabHelper;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.pelratro.mmc.chromecast.ChromecastChannel;
import com.pelratro.mmc.filesystem.FileScanner;
import com.pelratro.mmc.gear.ConnectorService;
import com.pelratro.mmc.gear.EventListener;
import com.pelratro.mmc.persistence.DataManager;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.persistence.model.Concert;
import com.pelratro.mmc.persistence.model.Configuration;
import com.pelratro.mmc.persistence.model.Device;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Model;
import com.pelratro.mmc.persistence.model.Offer;
import com.pelratro.mmc.persistence.model.Playlist;
import com.pelratro.mmc.persistence.model.Queue;
import com.pelratro.mmc.persistence.model.Statistics;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.player.SongPlayer;
import com.pelratro.mmc.receivers.ScreenReceiver;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.ConnectionRequest;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.activity.LoginProgress;
import com.pelratro.mmc.view.adapter.AlbumElement;
import com.pelratro.mmc.view.adapter.StoreElement;
import com.pelratro.mmc.view.fragment.BaseFragmentActivity;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyMusicCloud extends MultiDexApplication {
	/**
	 * Evaluates to 1,209,600,000 ms; the int product 2*7*24*3600 = 1,209,600 is widened to long
	 * only at the final multiply by 1000L.
	 */
	private static final long OFFLINE_PERIOD = 2 * 7 * 24 * 3600 * 1000L; //14 days
	public static final int STORE_PAGE_SIZE = 25;
	/**
	 * Cap in milliseconds (300,000 ms, five minutes) past which the GCM retry delay stops
	 * doubling.
	 */
	private static final int MAX_RETRY = 5 * 60 * 1000;

	private static final String INTERCOM_SDK_KEY = "android_sdk-YOUR_INTERCOM_API_KEY";
	private static final String INTERCOM_APP_ID = "YOUR_INTERCOM_APP_ID";
	private static final String PROJECT_NUMBER_INTERCOM = "YOUR_GCM_SENDER_ID";

	private GoogleCloudMessaging gcm;
	private String regId;
	private GoogleApiClient client;
	private ChromecastChannel channel;

	/**
	 * Retry delay for GCM registration, starting at 60,000 ms and doubled after each failed
	 * attempt; it is never reset during the process.
	 */
	private int delay = 1 * 60 * 1000;

	/**
	 * Stays VERY_GOOD until the telephony listener in getInstance reports a reading taken on a
	 * carrier network.
	 */
	private ConnectionRequest.SignalLevel signalLevel = ConnectionRequest.SignalLevel.VERY_GOOD;

	/**
	 * Assigned in onCreate; getInstance dereferences it directly, so it may only be called after
	 * onCreate has run.
	 */
	private static MyMusicCloud instance;

	/**
	 * Built once by getImageLoader, so the cookie header it sends is fixed at that moment and is
	 * not changed by stopTasks or a later login.
	 */
	private static Picasso picasso;

	/**
	 * Defaults to true, and stopTasks restores true rather than false.
	 */
	private boolean userHasContent = true;

	private boolean tvActivated = false;

	private Tracker tracker;
	private List<ListModel> plays;
	/**
	 * stopTasks puts back this same initial value.
	 */
	private String syncStatus = "NO_RECEPTION";
	private String syncError;
	private String loginMessage;
	private Playlist currentPlaylist;
	private Album currentAlbum;
	private String store;
	private String currency;
	private boolean registrationProcess;
	private boolean passwordChanged;
	private boolean offlineMode;
	private GoogleApiClient googleApiClient;
	private AlbumElement currentAlbumElement;
	private String clientToken;
	private Playlist smartPlaylist;
	private List<Device> devices;
	private Spanned lyric;
	private String biography;
	private List<Concert> concerts;
	private List<ListModel> similarArtists;
	private List<ListModel> similarAlbums;
	private Offer unlimitedOffer;
	private StoreElement purchaseElement;
	private boolean purchaseAllowed;
	private boolean freeTracksAvailable;
	private boolean freeAlbumsAvailable;
	private String freeContentId;
	private String trialName;
	private String referralKey;

	private EventListener eventListener;

	private TelephonyManager tm;

	private String transactionId;
	private Artist currentArtist;
	private IabHelper iabHelper;

	/**
	 * Stays null until the first callback is added; while null, activity pause and resume notify
	 * no one and leave inBackground unchanged.
	 */
	private ArrayList<ApplicationLifecycleCallbacks> listeners;

	private boolean inBackground = false;

	private boolean inAppSupported = false;

	/**
	 * On the first call, with no TelephonyManager cached yet, it fetches one and registers a
	 * signal listener. The PhoneStateListener is created inside the posted Runnable so it binds to
	 * the HandlerThread's looper, and signal callbacks then arrive on that thread, not the main
	 * one. Later calls only return the instance.
	 */
	public static MyMusicCloud getInstance() {
		if (instance.tm == null) {
			instance.tm = (TelephonyManager) instance.getSystemService(TELEPHONY_SERVICE);
			if (instance.tm != null) {
				HandlerThread thread = new HandlerThread("MyMusicCloud");
				thread.start();
				Handler threadHandler = new Handler(thread.getLooper());
				threadHandler.post(new Runnable() {
					@Override
					public void run() {
						instance.tm.listen(new PhoneStateListener() {
							@Override
							        public void onSignalStrengthsChanged(SignalStrength signalStrength)
							{
								// Readings taken off a carrier network are ignored, so signalLevel
								// keeps its last carrier value while on other networks.
								if(NetworkManager.getInstance().isCarrierNetwork(instance)) {
									// GSM strength is in ASU: 12 and up is very good, 8 to 11
									// good, 5 to 7 weak, below 5 very weak; 99 is unknown.
									int cellSignal = signalStrength.getGsmSignalStrength();
									// For example, 10 fails the first test and passes the second,
									// giving GOOD; 99 fails the first three tests and the "< 5"
									// test and ends in UNKNOWN.
									if (cellSignal >= 12 && cellSignal != 99) {
										instance.setSignalLevel(ConnectionRequest.SignalLevel.VERY_GOOD);
									} else if (cellSignal >= 8 && cellSignal != 99) {
										instance.setSignalLevel(ConnectionRequest.SignalLevel.GOOD);
									} else if (cellSignal >= 5 && cellSignal != 99) {
										instance.setSignalLevel(ConnectionRequest.SignalLevel.WEAK);
									} else if (cellSignal < 5) {
										instance.setSignalLevel(ConnectionRequest.SignalLevel.VERY_WEAK);
									} else {
										instance.setSignalLevel(ConnectionRequest.SignalLevel.UNKNOWN);
									}
								}
							}

						}, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
					}
				});
			}
		}
		return instance;
	}

	/**
	 * Synchronized so concurrent first calls create just one tracker. The ExceptionReporter wraps
	 * the previous default handler, so an uncaught exception is reported to Analytics and then
	 * still passed to the earlier handler, for example the one CustomActivityOnCrash installs.
	 */
	synchronized public Tracker getTracker() {
		if (this.tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(instance);
			this.tracker = analytics.newTracker(R.xml.app_tracker);
			Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(this.tracker, Thread.getDefaultUncaughtExceptionHandler(), this);

			// make myHandler the new default uncaught exception handler 
			Thread.setDefaultUncaughtExceptionHandler(myHandler);

		}
		return this.tracker;
	}

	/**
	 * The cookie is built only if a session id exists on the first call, for example id "abc" and
	 * load-balancer value "x" give "JSESSIONID=abc;AWSELB=x". If there is no session id at that
	 * moment, the cached Picasso never sends a cookie.
	 */
	public static Picasso getImageLoader() {
		if (picasso == null) {
			OkHttpClient client = new OkHttpClient();
			if (NetworkManager.getInstance().getJSessionId() != null) {
				String _cookie = "JSESSIONID".concat("=").concat(NetworkManager.getInstance().getJSessionId());
				if (NetworkManager.getInstance().getAwselb() != null) {
					_cookie += ";".concat("AWSELB").concat("=").concat(NetworkManager.getInstance().getAwselb());
				}
				// Copied into a final local so the anonymous Interceptor can capture it.
				final String cookie = _cookie;
				client.interceptors().add(new Interceptor() {
					@Override
					public Response intercept(Chain chain) throws IOException {
						// addHeader appends a Cookie header to each outgoing image request rather
						// than replacing any existing one.
						Request newRequest = chain.request().newBuilder().addHeader("Cookie", cookie).build();
						return chain.proceed(newRequest);
					}
				});
			}
			picasso = new Picasso.Builder(getInstance()).downloader(new OkHttpDownloader(client)).build();
		}

		return picasso;
	}

	public GoogleApiClient getClient() {
		return client;
	}

	public void setClient(GoogleApiClient client) {
		this.client = client;
	}

	public boolean isInAppSupported() {
		return inAppSupported;
	}

	public void setInAppSupported(boolean inAppSupported) {
		this.inAppSupported = inAppSupported;
	}

	/**
	 * Implemented by components that need to know when the app as a whole leaves or returns to the
	 * foreground.
	 */
	public interface ApplicationLifecycleCallbacks {

		// Callback for when app goes in the background.
		void onApplicationPause();

		// Callback for when app comes back to the foreground.
		void onApplicationResume();
	}

	/**
	 * Duplicates are not checked, so a callback added twice is called twice per event, and
	 * removing it once drops only its first entry.
	 */
	public void addApplicationLifecycleCallbacks(ApplicationLifecycleCallbacks callback) {
		if (listeners == null) {
			listeners = new ArrayList<ApplicationLifecycleCallbacks>();
		}
		listeners.add(callback);
	}

	public void removeApplicationLifecycleCallbacks(ApplicationLifecycleCallbacks callback) {
		if (listeners != null) {
			listeners.remove(callback);
		}
	}

	/**
	 * Runs only when the activity reports isActivityOpened() as false and callbacks exist.
	 * inBackground is set before the loop so callbacks already see it as true. A callback must not
	 * add or remove callbacks during the loop, because for-each over an ArrayList then throws
	 * ConcurrentModificationException.
	 */
	public void onActivityPause(BaseFragmentActivity activity) {
		if (!activity.isActivityOpened() && listeners != null) {
			this.inBackground = true;
			for(ApplicationLifecycleCallbacks listener : listeners) {
				listener.onApplicationPause();
			}
		}
	}

	/**
	 * The flag is cleared only after the loop, so resume callbacks still see
	 * isApplicationInBackground() as true.
	 */
	public void onActivityResume(BaseFragmentActivity activity) {
		if (!activity.isActivityOpened() && listeners != null) {
			for(ApplicationLifecycleCallbacks listener : listeners) {
				listener.onApplicationResume();
			}
			this.inBackground = false;
		}
	}

	public boolean isApplicationInBackground() {
		return inBackground;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that the services, receivers and helpers started below can reach the app
		// through getInstance.
		instance = this;
		// These settings must be made before install(), which applies them; after a crash,
		// LoginProgress is the activity that gets restarted.
		CustomActivityOnCrash.setEnableAppRestart(true);
		CustomActivityOnCrash.setShowErrorDetails(false);
		CustomActivityOnCrash.setLaunchErrorActivityWhenInBackground(true);
		CustomActivityOnCrash.setRestartActivityClass(LoginProgress.class);
		CustomActivityOnCrash.install(this);

		startService(new Intent(instance, SongPlayer.class));
		startService(new Intent(instance, ConnectorService.class));
		startService(new Intent("com.pelratro.mmc.gear.ConnectorService"));

		// Screen on/off broadcasts are delivered only to receivers registered at runtime, which is
		// why this one is registered in code.
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		BroadcastReceiver mReceiver = new ScreenReceiver();
		registerReceiver(mReceiver, screenFilter);

		// Intercom and GCM setup run only on API 15 and above; older devices get no push
		// registration. reportUserToIntercom uses the same guard.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			Intercom.initialize(this, INTERCOM_SDK_KEY, INTERCOM_APP_ID);

			if (checkPlayServices()) {
				gcm = GoogleCloudMessaging.getInstance(this);
				regId = getRegistrationId();

				// An empty id means either none was stored or it was stored under another app
				// version, and both cases trigger a fresh registration.
				if (regId.isEmpty()) {
					registerInBackground();
				}
				else {
					sendRegistrationIdToBackend(regId);
				}
			}
		}
	}

	private void sendRegistrationIdToBackend(String regId) {
		// Passes the GCM id to Intercom together with the app icon resource for its notifications.
		Intercom.client().setupGCM(regId, R.drawable.icon);
	}

	/**
	 * Any result other than SUCCESS, such as missing or outdated Play services, returns false
	 * without showing a dialog to the user.
	 */
	public boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			return false;
		}
		return true;
	}


	/**
	 * A stored id is valid only for the app version it was saved with. For example, an id saved
	 * under version 12 returns "" once the version code is 13. The Integer.MIN_VALUE default means
	 * a missing version never matches.
	 */
	private String getRegistrationId() {
		final SharedPreferences prefs = getSharedPreferences("MyMusicCloudPreferences", Context.MODE_PRIVATE);
		String registrationId = prefs.getString("com.pelratro.mmc.intercomRegId", "");
		if (registrationId.isEmpty()) {
			return "";
		}
		int registeredVersion = prefs.getInt("com.pelratro.mmc.appVersion", Integer.MIN_VALUE);
		int currentVersion = Utils.getAppVersionCode();
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}

	/**
	 * The blocking gcm.register call runs in an AsyncTask, off the main thread. On success the id
	 * is sent to Intercom and saved; on IOException a new HandlerThread reposts this method after
	 * the current delay, which starts another AsyncTask.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// gcm is null when this runs without onCreate having set it, so it is fetched
					// here.
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(MyMusicCloud.getInstance());
					}
					regId = gcm.register(PROJECT_NUMBER_INTERCOM);
					sendRegistrationIdToBackend(regId);
					storeRegistrationId(regId);
				} catch (IOException e) {
					HandlerThread thread = new HandlerThread("Intercom");
					thread.start();
					Handler threadHandler = new Handler(thread.getLooper());
					threadHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							registerInBackground();
						}
					}, delay);
					// The delay is doubled after the retry is scheduled: 60,000 then 120,000,
					// 240,000 and 480,000 ms. At 480,000 it is no longer below MAX_RETRY, so later
					// retries all wait eight minutes.
					if(delay < MAX_RETRY) {
						delay = delay * 2;
					}
				}
				return null;
			}
		}.execute();
	}

	/**
	 * The app version is saved next to the id so getRegistrationId rejects it after an upgrade;
	 * the synchronous commit runs on the background thread.
	 */
	private void storeRegistrationId(String regId) {
		final SharedPreferences prefs = getSharedPreferences("MyMusicCloudPreferences", Context.MODE_PRIVATE);
		int appVersion = Utils.getAppVersionCode();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("com.pelratro.mmc.intercomRegId", regId);
		editor.putInt("com.pelratro.mmc.appVersion", appVersion);
		editor.commit();
	}

	/**
	 * Expects getLoggedUser to return a user. reset() clears any previous Intercom identity before
	 * the current user is registered by id and email.
	 */
	public void reportUserToIntercom() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			User user = getInstance().getLoggedUser();
			String deviceName = null;
			// registeredFrom values 0 to 3 map to platform labels; any other value leaves
			// deviceName null.
			switch (user.getRegisteredFrom()) {
				case 0: deviceName = "Web"; break;
				case 1: deviceName = "Desktop"; break;
				case 2: deviceName = "Mobile"; break;
				case 3: deviceName = "TV"; break;
				default: break;
			}
			Intercom.client().reset();
			Intercom.client().registerIdentifiedUser(new Registration().withUserId(user.getId()).withEmail(user.getUsername()));

			Map<String, Object> updatedUser = new HashMap<String, Object>();
			Map<String, Object> custom = new HashMap<String, Object>();
			custom.put("UNLIMITED SUBSCRIPTION", user.isUnlimited());
			// Derived from the same flag, so it is only ever 1 or 0, not a true count.
			custom.put("BOUGHT UNLIMITED COUNT", user.isUnlimited() ? 1 : 0);
			custom.put("NUMBER OF TRACKS", user.getTotalTracks());
			custom.put("CONNECTED ANDROID", true);
			custom.put("NUMBER OF DEVICES", user.getNumberOfConnectedDevices());
			custom.put("REGISTERED ON DEVICE", deviceName);
			// A user status of 2 counts as a confirmed email; every other status reports false.
			custom.put("EMAIL CONFIRMED", user.getUserStatus() == 2);
			updatedUser.put("custom_attributes", custom);
			updatedUser.put("name", user.getFirstName() + " " + user.getLastName());
			updatedUser.put("email", user.getUsername());
			Intercom.client().updateUser(updatedUser);
		}
	}

	/**
	 * Android does not call onTerminate on production devices, so this cleanup through finish runs
	 * here only in emulated processes.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		finish();
	}

	/**
	 * Scans the configuration list in order, casting each entry to Configuration, and returns the
	 * value of the first key that matches. It returns null when the list is null or no key
	 * matches.
	 */
	public String getConfiguration(String key) {
		if(DataManager.getInstance().getConfigurations() != null) {
			for(Model m:DataManager.getInstance().getConfigurations()){
				Configuration c = (Configuration) m;
				if(c.getKey().equals(key)){
					return c.getValue();
				}
				else{
					continue;
				}
			}
		}

		return null;
	}

	public void reloadConfiguration() {
		DataManager.getInstance().reloadConfiguration();
	}

	public List<ListModel> getPlays() {
		return plays;
	}

	public void setPlays(List<ListModel> plays) {
		this.plays = plays;
	}

	/**
	 * Creates the list on first use, so a play can be added even after stopTasks set plays to
	 * null.
	 */
	public void addPlays(ListModel media) {
		if(plays == null) {
			plays = new ArrayList<ListModel>();
		}
		plays.add(media);
	}

	public boolean isUserHasContent() {
		return userHasContent;
	}

	public void setUserHasContent(boolean userHasContent) {
		this.userHasContent = userHasContent;
	}

	/**
	 * The queue lives in DataManager, not in this class, so stopTasks leaves it untouched.
	 */
	public Queue getQueue() {
		return DataManager.getInstance().getQueue();
	}

	public void setQueue(Queue queue) {
		DataManager.getInstance().setQueue(queue);
	}

	/**
	 * Comes from DataManager, so it is not cleared by stopTasks.
	 */
	public User getLoggedUser(){
		return DataManager.getInstance().getLoggedUser();
	}

	public Statistics getStatistics(){
		return DataManager.getInstance().getStatistics();
	}

	public Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public void setCurrentPlaylist(Playlist currentPlaylist) {
		this.currentPlaylist = currentPlaylist;
	}

	public Album getCurrentAlbum() {
		return currentAlbum;
	}

	public void setCurrentAlbum(Album currentAlbum) {
		this.currentAlbum = currentAlbum;
	}

	public Artist getCurrentArtist() {
		return currentArtist;
	}

	public void setCurrentArtist(Artist currentArtist) {
		this.currentArtist = currentArtist;
	}

	public boolean isRegistrationProcess() {
		return registrationProcess;
	}

	public void setRegistrationProcess(boolean registrationProcess) {
		this.registrationProcess = registrationProcess;
	}

	public boolean isOfflineMode() {
		return offlineMode;
	}

	public void setOfflineMode(boolean offlineMode) {
		this.offlineMode = offlineMode;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public Offer getUnlimitedOffer() {
		return unlimitedOffer;
	}

	public void setUnlimitedOffer(Offer unlimitedOffer) {
		this.unlimitedOffer = unlimitedOffer;
	}

	public String getStore() {
		return store;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}

	public String getSyncError() {
		return syncError;
	}

	public void setSyncError(String syncError) {
		this.syncError = syncError;
	}

	public String getLoginMessage() {
		return loginMessage;
	}

	public void setLoginMessage(String loginMessage) {
		this.loginMessage = loginMessage;
	}

	public boolean isPasswordChanged() {
		return passwordChanged;
	}

	public void setPasswordChanged(boolean passwordChanged) {
		this.passwordChanged = passwordChanged;
	}

	public void setSignalLevel(ConnectionRequest.SignalLevel signalLevel) {
		this.signalLevel = signalLevel;
	}

	/**
	 * Shortcut that always reloads the configuration after saving.
	 */
	public void setConfigurationKey(String key, String value) {
		setConfigurationKey(key, value, true);
	}

	public boolean getTvActivated() {
		return tvActivated;
	}

	public void setTvActivated(boolean tvActivated) {
		this.tvActivated = tvActivated;
	}

	public AlbumElement getCurrentAlbumElement() {
		return currentAlbumElement;
	}

	public void setCurrentAlbumElement(AlbumElement currentAlbumElement) {
		this.currentAlbumElement = currentAlbumElement;
	}

	/**
	 * Setting reload to false lets a caller save several keys and then call reloadConfiguration
	 * once. Until that reload, getConfiguration keeps returning the old values.
	 */
	public void setConfigurationKey(String key, String value, boolean reload) {
		Configuration c = new Configuration(key, value);
		GenericDAO.getInstance().save(c, false);
		if(reload) {
			reloadConfiguration();
		}
	}

	public void finish(){
		stopTasks();
	}

	/**
	 * Stops playback, broadcasts REFRESH so listeners can update, and only then stops the
	 * SongPlayer service.
	 */
	public void stopPlayer(){
		SongPlayer.getInstance().stop();
		sendBroadcast(new Intent(SongPlayer.REFRESH));
		stopService(new Intent(instance, SongPlayer.class));
	}

	/**
	 * Ends the session. It detaches player listeners, stops the file-scanner thread, drops the
	 * session id and network state, then clears cached content and restores flag defaults. It
	 * leaves untouched picasso, tracker, lifecycle listeners, gcm, regId, both Google API clients,
	 * channel, iabHelper, freeContentId, trialName, referralKey, inAppSupported, inBackground and
	 * signalLevel.
	 */
	public void stopTasks(){
		SongPlayer.getInstance().clearListeners();
		FileScanner.getInstance().stopCurrentThread();
		NetworkManager.getInstance().setJSessionId(null);
		NetworkManager.getInstance().killAll();
		NetworkManager.getInstance().clearInstance();
		smartPlaylist = null;
		currentPlaylist = null;
		currentAlbum = null;
		currentArtist = null;
		devices = null;
		concerts = null;
		lyric = null;
		biography = null;
		similarArtists = null;
		similarAlbums = null;
		unlimitedOffer = null;
		transactionId = null;
		purchaseElement = null;
		currentAlbumElement = null;
		plays = null;
		eventListener = null;

		registrationProcess = false;
		offlineMode = false;
		passwordChanged = false;
		userHasContent = true;
		tvActivated = false;
		freeTracksAvailable = false;
		freeAlbumsAvailable = false;
		purchaseAllowed = false;
		syncStatus = "NO_RECEPTION";
		clientToken = null;

		store = null;
		currency = null;
		syncError = null;
		loginMessage = null;

	}

	public String getClientToken() {
		return clientToken;
	}

	public void setClientToken(String clientToken) {
		this.clientToken = clientToken;
	}

	public EventListener getEventListener() {
		return eventListener;
	}

	public void setEventListener(EventListener eventListener) {
		this.eventListener = eventListener;
	}

	public Playlist getSmartPlaylist() {
		return smartPlaylist;
	}

	public void setSmartPlaylist(Playlist smartPlaylist) {
		this.smartPlaylist = smartPlaylist;
	}

	public List<Device> getDevices() {
		return devices;
	}

	public void setDevices(List<Device> devices) {
		this.devices = devices;
	}

	public Spanned getLyric() {
		return lyric;
	}

	public void setLyric(Spanned lyric) {
		this.lyric = lyric;
	}

	public String getBiography() {
		return biography;
	}

	public void setBiography(String biography) {
		this.biography = biography;
	}

	public List<Concert> getConcerts() {
		return concerts;
	}

	public void setConcerts(List<Concert> concerts) {
		this.concerts = concerts;
	}

	public List<ListModel> getSimilarArtists() {
		return similarArtists;
	}

	public void setSimilarArtists(List<ListModel> similarArtists) {
		this.similarArtists = similarArtists;
	}

	public List<ListModel> getSimilarAlbums() {
		return similarAlbums;
	}

	public void setSimilarAlbums(List<ListModel> similarAlbums) {
		this.similarAlbums = similarAlbums;
	}

	public StoreElement getPurchaseElement() {
		return purchaseElement;
	}

	public void setPurchaseElement(StoreElement purchaseElement) {
		this.purchaseElement = purchaseElement;
	}

	public boolean isPurchaseAllowed() {
		return purchaseAllowed;
	}

	public void setPurchaseAllowed(boolean purchaseAllowed) {
		this.purchaseAllowed = purchaseAllowed;
	}

	public boolean isFreeTracksAvailable() {
		return freeTracksAvailable;
	}

	public void setFreeTracksAvailable(boolean freeTracksAvailable) {
		this.freeTracksAvailable = freeTracksAvailable;
	}

	public boolean isFreeAlbumsAvailable() {
		return freeAlbumsAvailable;
	}

	public void setFreeAlbumsAvailable(boolean freeAlbumsAvailable) {
		this.freeAlbumsAvailable = freeAlbumsAvailable;
	}

	public void setFreeContentId(String freeContentId) {
		this.freeContentId = freeContentId;
	}

	public String getFreeContentId() {
		return freeContentId;
	}

	public String getTrialName() {
		return trialName;
	}

	public void setTrialName(String trialName) {
		this.trialName = trialName;
	}

	public String getReferralKey() {
		return referralKey;
	}

	public void setReferralKey(String referralKey) {
		this.referralKey = referralKey;
	}

	public GoogleApiClient getGoogleApiClient() {
		return googleApiClient;
	}

	public void setGoogleApiClient(GoogleApiClient googleApiClient) {
		this.googleApiClient = googleApiClient;
	}

	public ChromecastChannel getChannel() {
		return channel;
	}

	public void setChannel(ChromecastChannel channel) {
		this.channel = channel;
	}

	/**
	 * Clears the whole preferences file, including the stored GCM id and app version, so the next
	 * onCreate registers with GCM again.
	 */
	public void clearPreferences() {
		SharedPreferences settings = getSharedPreferences("MyMusicCloudPreferences", Context.MODE_PRIVATE);
		settings.edit().clear().commit();
	}

	/**
	 * A missing key reads as false.
	 */
	public boolean getBooleanValueByKey(String key) {
		SharedPreferences settings = getSharedPreferences("MyMusicCloudPreferences", Context.MODE_PRIVATE);
		return settings.getBoolean(key, false);
	}

	public boolean containsKey(String key) {
		SharedPreferences settings = getSharedPreferences("MyMusicCloudPreferences", Context.MODE_PRIVATE);
		return settings.contains(key);
	}

	public void removeKey(String key) {
		SharedPreferences settings = getSharedPreferences("MyMusicCloudPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(key);
		editor.commit();
	}

	public void setBooleanValue(String key, boolean value) {
		SharedPreferences settings = getSharedPreferences("MyMusicCloudPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * A missing key reads as 0.
	 */
	public long getLongValueByKey(String key) {
		SharedPreferences settings = getSharedPreferences("MyMusicCloudPreferences", Context.MODE_PRIVATE);
		return settings.getLong(key, 0);
	}

	public void setLongValue(String key, long value) {
		SharedPreferences settings = getSharedPreferences("MyMusicCloudPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * Sends only when both the Google API client and the Cast channel are set, using the channel's
	 * namespace. The send is asynchronous, and the method returns before its result arrives.
	 */
	public void sendMessage(String message) {
		if (getGoogleApiClient() != null && getChannel() != null) {
			try {
				Cast.CastApi.sendMessage(MyMusicCloud.getInstance().getGoogleApiClient(), MyMusicCloud.getInstance().getChannel().getNamespace(), message)
						.setResultCallback(
								new ResultCallback<Status>() {
									@Override
									public void onResult(Status result) {
										if (!result.isSuccess()) {

										}
									}
								});
			} catch (Exception e) {

			}
		}
	}
}
