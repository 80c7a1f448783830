/*
 * Abstract base activity that gives screens extending it a sliding player panel, a "more" context
 * dialog, Chromecast route handling and reactions to app-wide broadcasts. onCreate registers five
 * local broadcast receivers and builds the dialogs and the cast route selector. setContentView
 * then runs loadMiniPlayer, which binds the player views, registers this activity with the
 * SongPlayer singleton and starts a 700 ms timer that posts Animation to the UI thread to redraw
 * track info, progress and buttons. Selecting a cast route stops local playback and builds a
 * GoogleApiClient, and onConnected resumes the saved position on the receiver. onDestroy
 * unregisters the receivers, removes the player listeners, and cancels the timer and the last
 * stored AsyncTask.
 */
package com.pelratro.mmc.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.braintreepayments.api.models.PaymentMethod;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.NetworkPolicy;
import com.pelratro.mmc.MediaManager;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.chromecast.ChromecastChannel;
import com.pelratro.mmc.chromecast.MessageBuilder;
import com.pelratro.mmc.chromecast.Method;
import com.pelratro.mmc.filesystem.FileUtils;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.NotDynamicPlaylistFilter;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Model;
import com.pelratro.mmc.persistence.model.Playlist;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.player.MediaDownloadManager;
import com.pelratro.mmc.player.PlayerListener;
import com.pelratro.mmc.player.ProgressDownloadListener;
import com.pelratro.mmc.player.SongPlayer;
import com.pelratro.mmc.player.StreamListener;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.json.AddToPlaylistRequest;
import com.pelratro.mmc.synchronize.request.json.LyricsRequest;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.activity.Upgrade;
import com.pelratro.mmc.view.adapter.StoreElement;
import com.pelratro.mmc.view.dialog.Alert;
import com.pelratro.mmc.view.dialog.LogoutPopup;
import com.pelratro.mmc.view.dialog.NamePopup;
import com.pelratro.mmc.view.dialog.ProgressPopup;
import com.pelratro.mmc.view.dialog.PurchasePopup;
import com.pelratro.mmc.view.listener.OnBackListener;
import com.pelratro.mmc.view.listener.OnClickListener;
import com.pelratro.mmc.view.listener.UINotifier;
import com.pelratro.mmc.view.util.PurchaseLoader;
import com.pelratro.mmc.view.util.StoreHelper;
import com.pelratro.mmc.view.widget.menu.ContextMenuAdapter;
import com.pelratro.mmc.view.widget.menu.ContextMenuItem;

import io.intercom.android.sdk.Intercom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Deprecation warnings are suppressed for the whole class, which uses setBackgroundDrawable,
 * Resources.getDrawable(int), Resources.getColor(int) and ActionBarActivity.
 */
@SuppressWarnings("deprecation")
public abstract class BaseFragmentActivity extends ActionBarActivity implements PlayerListener, ProgressDownloadListener, StreamListener, UINotifier, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private ImageButton                     playButton;
	private ImageButton                     shuffleButton;
	private ImageButton                     repeatButton;
	protected TextView                      trackMiniPlayer;
	private TextView                        track;
	protected TextView                      artistMiniPlayer;
	private TextView                        artist;
	private TextView                        currentTime;
	private TextView                        durationTime;
	private ProgressBar                     loadingMiniPlayer;
	private ProgressBar                     loading;
	protected ImageButton                   playButtonMiniPlayer;
	private ImageView                       cover;
	protected ImageView                     coverMiniPlayer;
	protected Drawable                      playSelected;
	protected Drawable                      pauseSelected;
	protected Drawable                      shuffle;
	protected Drawable                      shuffleSelected;
	protected Drawable                      repeat;
	protected Drawable                      repeatSelected;
	private SeekBar                         seekBar;
	/**
	 * Built on the thread that constructs the activity, which is the main thread, so runnables
	 * posted from the Timer thread run on the UI thread.
	 */
	private final Handler                   handler              = new Handler();
	/**
	 * Set by checkIfActivity when an outgoing intent names a component in the app's package.
	 * onResume clears it once the application has been told about the resume, and isActivityOpened
	 * exposes it.
	 */
	protected boolean                       activityOpened       = false;
	/**
	 * A subclass that sets this to true before onResume keeps this activity from registering as
	 * SongPlayer's stream listener, so streamStarted and streamFinished do not reach it.
	 */
	protected boolean                       bypassStreamListener = false;
	/**
	 * Download popup shown by start(). valueChanged feeds it, and stop, finished and its own back
	 * handler clear it, so null means no download popup is open.
	 */
	private ProgressPopup                   progress;
	protected View                          menu;
	protected View                          pageMenu;
	protected ListView                      options;
	protected ListView                      pageOptions;
	protected List<ContextMenuItem>         contextMenuItems;
	protected ContextMenuAdapter            menuAdapter;
	protected ContextMenuAdapter            pageMenuAdapter;
	/**
	 * Title-less dialog built in onCreate around menu and options; it closes on an outside touch.
	 */
	protected Dialog                        dialog;
	/**
	 * Dialog for the player's "more" list. showMore fills and shows it, and each item click
	 * dismisses it first.
	 */
	protected Dialog                        pageDialog;
	/**
	 * Panel holding the mini player and the full player. It is hidden while the queue is empty and
	 * collapsed to the mini player otherwise.
	 */
	protected SlidingUpPanelLayout          slidingLayout;
	private LinearLayout                    header;
	protected LinearLayout                  playerInfo;
	protected RelativeLayout                playerHeader;
	protected RelativeLayout                miniPlayer;
	private NamePopup                       popup;
	/**
	 * Shows one album cover per queue item. Each page is tagged with its queue position so
	 * getLyric and getLoading can find the current page.
	 */
	private ViewPager                       playerPager;
	private CoverPagerAdapter               pagerAdapter;
	/**
	 * Pixel size written twice into the cover URL, as width and height. loadMiniPlayer sets it to
	 * 100 for the mini player in Animation and 250 for the full covers in CoverPagerAdapter.
	 */
	private int                             miniPlayerCoverSize;
	private int                             fullPlayerCoverSize;
	protected List<ContextMenuItem>         pageOptionItems;
	/**
	 * False until the first onResume. The first resume only sets it, so the application's
	 * onActivityResume callback runs only on later resumes.
	 */
	protected boolean                       hasStarted           = false;
	/**
	 * Last audio drawn by Animation. Each tick compares it by reference, so texts and the mini
	 * cover reload only when MediaManager returns a different object. showLyric loads lyrics for
	 * this audio.
	 */
	protected Audio                         currentPlayingAudio;
	private Animation                       animation;
	private CallbackManager                 callbackManager;
	/**
	 * Items that playAll hands to the queue; a subclass has to fill this before playAll is used.
	 */
	protected List<ListModel>               elements;
	/**
	 * Subclass list that purchaseReceiver redraws; its adapter has to be a BaseAdapter because the
	 * receiver casts it.
	 */
	protected ListView                      list;
	/**
	 * Holds only the most recently started AsyncTask. Starting another overwrites the reference,
	 * and onDestroy cancels whichever task is stored last.
	 */
	protected AsyncTask                     task;
	/**
	 * Created in loadMiniPlayer to drive the periodic Animation posts; cancelled in onDestroy.
	 */
	private Timer                           timer;
	// CHROMECAST
	protected MediaRouteSelector mediaRouteSelector;
	/**
	 * Snapshot of local playback taken in onRouteSelected. onConnected replays it on the receiver,
	 * and onRouteUnselected resets it.
	 */
	protected MediaRouter mediaRouter;
	protected CastDevice device;
	protected boolean isPlaying;
	protected int currentTimeInSeconds;
	/**
	 * Set by onConnectionSuspended so that the next onConnected only clears it and does not launch
	 * the receiver app again.
	 */
	protected boolean waitingForReconnect;
	protected int selectedIndex;
	private final Cast.Listener castClientListener = new Cast.Listener() { 
	    @Override
	    public void onApplicationStatusChanged() {
	        if (MyMusicCloud.getInstance().getGoogleApiClient() != null) {
	        }
	    }
	 
	    @Override
	    public void onVolumeChanged() {
	        if (MyMusicCloud.getInstance().getGoogleApiClient() != null) {
	        }
	    }
	 
	    @Override
	    public void onApplicationDisconnected(int statusCode) {
	    }
	};
	/**
	 * Registered for active discovery in onStart and onResume, and removed in onStop and in
	 * onPause when finishing. It moves playback between the device and the cast receiver.
	 */
	private final MediaRouter.Callback mediaRouterCallback = new MediaRouter.Callback() {
		
	    @Override
	    public void onRouteSelected(MediaRouter router, final MediaRouter.RouteInfo route) {
	    	// The playing flag and position are read before stop(), because stop() would change
	    	// them. onConnected needs both values to resume on the receiver.
	    	isPlaying = SongPlayer.getInstance().isPlaying();
			currentTimeInSeconds = SongPlayer.getInstance().getAudioTimeInSeconds();
			SongPlayer.getInstance().stop();
	        // Handle the user route selection.
	        device = CastDevice.getFromBundle(route.getExtras());
	        Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(device,
	                castClientListener);
				// The client connects asynchronously, and this activity gets onConnected or
				// onConnectionFailed afterwards. The client is stored on the application
				// singleton, where onConnected, sendMessage and route teardown read it back.
				GoogleApiClient googleApiClient = new GoogleApiClient.Builder(BaseFragmentActivity.this)
				        .addApi(Cast.API, apiOptionsBuilder.build())
				        .addConnectionCallbacks(BaseFragmentActivity.this)
				        .addOnConnectionFailedListener(BaseFragmentActivity.this)
				        .build();
				googleApiClient.connect();
				MyMusicCloud.getInstance().setGoogleApiClient(googleApiClient);
				// Cast mode is switched on before the connection completes. The seek bar, play,
				// skipBack and Animation all branch on this flag.
				SongPlayer.getInstance().setChromecastActive(true);
				// Intercom is only called on API 15 (ICE_CREAM_SANDWICH_MR1) or later, the same
				// guard used for every Intercom call in this class.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("status", "2");
					Intercom.client().logEvent("CHROMECAST_STATUS", params);
				}
	    }
	    
	    @Override
	    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
	    	// The channel is read before teardown so that its last reported position is still
	    	// available after disconnecting.
	    	ChromecastChannel channel = MyMusicCloud.getInstance().getChannel();
	    	SongPlayer.getInstance().stopOnChromecast();
	        // The receiver app is stopped only when the client is still connected; the same check
	        // guards disconnect below.
	        if (MyMusicCloud.getInstance().getGoogleApiClient().isConnected()) {
				Cast.CastApi.stopApplication(MyMusicCloud.getInstance().getGoogleApiClient());

	        }
	        if(channel != null){

				try {
					Cast.CastApi.removeMessageReceivedCallbacks(MyMusicCloud.getInstance().getGoogleApiClient(), channel.getNamespace());
				} catch (IllegalArgumentException e) {

				}
				catch (IOException e) {

				}
	        }

			if (MyMusicCloud.getInstance().getGoogleApiClient().isConnected()) {
				MyMusicCloud.getInstance().getGoogleApiClient().disconnect();

	        }
			// Clearing the snapshot keeps a later connection from replaying a stale position.
			isPlaying = false;
			currentTimeInSeconds = 0;
	        // When the receiver had reached a position, the current queue item restarts locally
	        // and seeks there in milliseconds. For example, a position of 42 becomes
	        // setAudioTime(42000). A position of 0 leaves local playback stopped.
	        if(channel != null && channel.getPosition() != 0){
	        	MediaManager.getInstance().playOffset(MyMusicCloud.getInstance().getQueue().getCurrentPosition());
	        	SongPlayer.getInstance().setAudioTime(channel.getPosition() * 1000);
	        }
	    }
	    @Override
	    public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route) {
	    	// Logs a status event whenever the changed route is enabled.
	    	if (route.isEnabled()) {
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("status", "1");
					Intercom.client().logEvent("CHROMECAST_STATUS", params);
				}
	    	}   	
	    }
	};
	/**
	 * Redraws the subclass list when a purchase broadcast arrives, so its rows reflect the new
	 * purchase state.
	 */
	private BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (list != null && list.getAdapter() != null) {
				BaseAdapter adapter = (BaseAdapter) list.getAdapter();
				adapter.notifyDataSetChanged();
			}
		}
	};
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The "similar" extra defaults to false when missing and is passed straight to
			// notifyUI, which subclasses override.
			boolean similar = intent.getBooleanExtra("com.pelratro.mmc.similar", false);
			notifyUI(similar);
		}
	};
	/**
	 * Each live instance of this base class finishes on logout, because each one registers this
	 * receiver in onCreate.
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			BaseFragmentActivity.this.finish();
		}
	};
	private BroadcastReceiver upgradeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilding the options menu reruns onCreateOptionsMenu, which checks isUnlimited
			// again and can hide the Upgrade item.
			BaseFragmentActivity.this.supportInvalidateOptionsMenu();
		}
	};
	/**
	 * Keeps the cover pager in step with the queue, then sends the global REFRESH broadcast. An
	 * empty queue swaps the pager for the static cover and hides the panel. A non-empty queue
	 * shows the pager and raises a hidden panel to collapsed.
	 */
	private BroadcastReceiver queueUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (playerPager != null && playerPager.getAdapter() != null) {
				// A size change reaches the pager through a new adapter rather than a notify. For
				// example, a queue growing from 3 to 4 audios gets a new adapter whose count is 4.
				if (playerPager.getAdapter().getCount() != MyMusicCloud.getInstance().getQueue().getAudios().size()) {
					pagerAdapter = new CoverPagerAdapter();
					playerPager.setAdapter(pagerAdapter);
				}
				// Atualiza o viewPager
				playerPager.setCurrentItem(MyMusicCloud.getInstance().getQueue().getCurrentPosition());
				com.pelratro.mmc.persistence.model.Queue queue = MyMusicCloud.getInstance().getQueue();
				// With an empty queue, a new zero-count adapter drops the stale pages before the
				// pager is hidden.
				if (queue.getAudios().isEmpty()) {
					playerPager.setVisibility(View.GONE);
					cover.setVisibility(View.VISIBLE);
					pagerAdapter = new CoverPagerAdapter();
					playerPager.setAdapter(pagerAdapter);
					// Atualiza o viewPager
					playerPager.setCurrentItem(MyMusicCloud.getInstance().getQueue().getCurrentPosition());
				} else {
					playerPager.setVisibility(View.VISIBLE);
					cover.setVisibility(View.GONE);
				}
				// slidingLayout is null until loadMiniPlayer has run, hence the check.
				if(slidingLayout != null){
					if (queue.getAudios().isEmpty()) {
						slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
					} else {
						if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
					}
				}				
			}
			// Only a Queue screen refreshes its own content here; other screens rely on the pager
			// update above.
			if (BaseFragmentActivity.this instanceof Queue) {
				notifyUI(false);
			}
			MyMusicCloud.getInstance().sendBroadcast(new Intent(SongPlayer.REFRESH));
		}
	};
	/**
	 * Keeps the store preview state. onPause and onDestroy read its preview, buy and arrow views
	 * to reset a playing preview.
	 */
	protected StoreHelper helper = new StoreHelper(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Closes the player notification while one of the app's screens is in front; onResume does
		// the same.
		SongPlayer.getInstance().closePlayerNotification();
		// All five receivers are local broadcasts registered here and unregistered in onDestroy,
		// so they cover the activity's whole life.
		LocalBroadcastManager.getInstance(this).registerReceiver(this.logoutReceiver, new IntentFilter("com.pelratro.mmc.logout"));
		LocalBroadcastManager.getInstance(this).registerReceiver(this.purchaseReceiver, new IntentFilter("com.pelratro.mmc.purchase"));
		LocalBroadcastManager.getInstance(this).registerReceiver(this.upgradeReceiver, new IntentFilter("com.pelratro.mmc.upgrade"));
		LocalBroadcastManager.getInstance(this).registerReceiver(this.queueUpdateReceiver, new IntentFilter("com.pelratro.mmc.queueUpdated"));
		LocalBroadcastManager.getInstance(this).registerReceiver(this.downloadReceiver, new IntentFilter("com.pelratro.mmc.downloadedOrDeleted"));
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		menu = inflater.inflate(R.layout.listview_context_menu, null);
		options = (ListView) menu.findViewById(R.id.listview_context_menu);
		dialog = new Dialog(this);
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(menu);
		// The "more" dialog inflates its own copy of the context-menu layout, so it and the plain
		// dialog keep separate list views.
		pageMenu = inflater.inflate(R.layout.listview_context_menu, null);
		pageOptions = (ListView) pageMenu.findViewById(R.id.listview_context_menu);
		pageDialog = new Dialog(this);
		pageDialog.setCanceledOnTouchOutside(true);
		pageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pageDialog.setContentView(pageMenu);
		// The action bar background stacks the actionbar_bottom drawable over a solid blue layer.
		Drawable layer0 = new ColorDrawable(this.getResources().getColor(R.color.blue));
		Drawable layer1 = this.getResources().getDrawable(R.drawable.actionbar_bottom);
		LayerDrawable ld = new LayerDrawable(new Drawable[] { layer0, layer1 });
		this.getSupportActionBar().setBackgroundDrawable(ld);
		this.getSupportActionBar().setDisplayShowTitleEnabled(true);
		mediaRouter = MediaRouter.getInstance(this);
		// Discovery only matches routes that support the cast receiver app whose id is in
		// resources. The same selector feeds both the menu provider and the panel's route button.
		mediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(getString(R.string.chromecast_app_id))).build();
		// The SDK has to be initialized before the CallbackManager is created and before share
		// builds a ShareDialog.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		// Open GCM push messages from Intercom
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			// Passes the launching intent's data URI to Intercom on API 15 or later.
			Intercom.client().openGCMMessage(getIntent().getData());
		}		
	}
	/**
	 * Hides the upgrade banner with INVISIBLE, so its layout space stays reserved; the layout must
	 * contain upgrade_banner.
	 */
	public void closeBanner(View view){
		RelativeLayout banner = (RelativeLayout) findViewById(R.id.upgrade_banner);
		banner.setVisibility(View.INVISIBLE);
	}
	/**
	 * Offline, the banner stays visible and an alert explains why the upgrade cannot open.
	 */
	public void upgrade(View view){
		if (!MyMusicCloud.getInstance().isOfflineMode()) {
			closeBanner(view);
			this.startActivity(new Intent(this, Upgrade.class));
		} else {
			Utils.showAlert(this, this.getResources().getString(R.string.cant_upgrade_message));
		}
	}
	@Override
	public void onStart(){		
		// Starts active discovery of cast routes while the activity is visible; onStop removes the
		// callback.
		mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
		GoogleAnalytics.getInstance(this).reportActivityStart(this);	
		super.onStart();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.getMenuInflater().inflate(R.menu.my_music, menu);
		// getLoggedUser is dereferenced, so a logged-in user must exist whenever the menu is
		// built.
		boolean unlimited = MyMusicCloud.getInstance().getLoggedUser().isUnlimited();
		if (unlimited) {
			menu.findItem(R.id.upgrade).setVisible(false);
		}
		// The menu resource must contain a chromecast item backed by a MediaRouteActionProvider,
		// since the provider is used without a null check.
		initChromecastMenu(menu);
		return true;
	}
	public void initChromecastMenu(Menu menu){
		MenuItem chromecast = menu.findItem(R.id.chromecast);
		MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(chromecast);
		provider.setRouteSelector(mediaRouteSelector);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The Home arrow goes through onBackPressed, so it also collapses an expanded player
		// before leaving.
		case android.R.id.home:
			this.onBackPressed();
			break;
		case R.id.upgrade:
			if (!MyMusicCloud.getInstance().isOfflineMode()) {
				this.startActivity(new Intent(this, Upgrade.class));
			} else {
				Utils.showAlert(this, this.getResources().getString(R.string.cant_upgrade_message));
			}
			break;
		case R.id.logout:
			new LogoutPopup(this).show();
			break;
		case R.id.search:
			this.startActivity(new Intent(this, MyMusicSearch.class));
			break;
		case R.id.account:
			this.startActivity(new Intent(this, Account.class));
			break;
		default:
			// Only unknown items reach the superclass; the cases handled here always return true.
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	@Override
	public void onBackPressed() {
		// Back first collapses an expanded player panel; only a press in any other panel state
		// leaves the activity.
		if (slidingLayout != null && slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
			slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		} else {
			super.onBackPressed();
		}
	}
	@Override
	public void onStop(){
		super.onStop();
		// Stops route discovery and the callback while the activity is not visible.
		mediaRouter.removeCallback(mediaRouterCallback);
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.logoutReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.purchaseReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.upgradeReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.queueUpdateReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.downloadReceiver);
		// A store preview is being played
		if (SongPlayer.getInstance().getTypeBeingPlayed() == SongPlayer.PREVIEW){
			SongPlayer.getInstance().stop();
			if(helper.getPreview() != null){
				helper.getPreview().setPlaying(false);
				helper.getBuy().setVisibility(View.VISIBLE);
				helper.getArrow().setVisibility(View.GONE);
			}
		}		
		// cancel(true) also interrupts the task's background thread if it is running.
		if (task != null) {
			task.cancel(true);
		}
		// The player keeps no destroyed screen, and the screen's update timer ends with it.
		SongPlayer.getInstance().removeListener(this);
		// Download-progress updates stop reaching this activity as well.
		SongPlayer.getInstance().removeProgressDownloadListener(this);
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
	@Override
	public void onPause() {
		super.onPause();
		// A store preview is being played
		if (SongPlayer.getInstance().getTypeBeingPlayed() == SongPlayer.PREVIEW){
			SongPlayer.getInstance().stop();
			if(helper.getPreview() != null){
				helper.getPreview().setPlaying(false);
				helper.getBuy().setVisibility(View.VISIBLE);
				helper.getArrow().setVisibility(View.GONE);
			}
		}	
		// Stop device discovery once the activity is finishing.
		if(isFinishing()){
			mediaRouter.removeCallback(mediaRouterCallback);
		} else if (!isFinishing() && this.getApplication() instanceof MyMusicCloud) {
			((MyMusicCloud) this.getApplication()).onActivityPause(this);
		}
	}
	public void onResume() {
		super.onResume();
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Asks for transient, duck-allowed focus on the music stream at each resume. Only a
		// permanent loss stops playback; SongPlayer then gets a REFRESH service intent so it can
		// update its state.
		audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
			
			@Override
			public void onAudioFocusChange(int focusChange) {
				switch (focusChange) {
			    case AudioManager.AUDIOFOCUS_LOSS:
			        // Lost focus for an unbounded amount of time: stop playback
			    	SongPlayer.getInstance().stop();
			        Intent refresh = new Intent(MyMusicCloud.getInstance(), SongPlayer.class);
			        refresh.setAction(SongPlayer.REFRESH);
			        MyMusicCloud.getInstance().startService(refresh);
			        break;
			    default:
			        break;
			}				
			}
		}, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		// Registration is skipped when a subclass has set bypassStreamListener.
		if (!bypassStreamListener) {
			SongPlayer.getInstance().setStreamListener(this);
		}
		SongPlayer.getInstance().closePlayerNotification();
		mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
		// Points the cast channel at the activity now in front so that receiver messages update
		// this screen.
		ChromecastChannel channel = MyMusicCloud.getInstance().getChannel();
		if(channel != null){
			channel.setActivity(BaseFragmentActivity.this);
		}
		// The application hears about resumes only after the first one, and only when it is a
		// MyMusicCloud.
		if (hasStarted && this.getApplication() instanceof MyMusicCloud) {
			((MyMusicCloud) this.getApplication()).onActivityResume(this);
			this.activityOpened = false;
		} else {
			hasStarted = true;
		}
	}
	/**
	 * Both launch overrides record through checkIfActivity whether the target is inside this app
	 * before delegating.
	 */
	public void startActivity(Intent intent) {
		this.checkIfActivity(intent);
		super.startActivity(intent);
	}
	public void startActivityForResult(Intent intent, int requestCode) {
		this.checkIfActivity(intent);
		super.startActivityForResult(intent, requestCode);
	}
	/**
	 * The flag is reset first, so an intent with no component or with another package leaves it
	 * false. For example, new Intent(this, Upgrade.class) carries this app's package and sets it
	 * true.
	 */
	private void checkIfActivity(Intent intent) {
		ComponentName component = intent.getComponent();
		this.activityOpened = false;
		if (component != null && component.getPackageName() != null) {
			if (component.getPackageName().equals("com.pelratro.mmc")) {
				this.activityOpened = true;
			}
		}
	}
	public boolean isActivityOpened() {
		return activityOpened;
	}
	public boolean isApplicationInBackground() {
		// The cast assumes the application object is a MyMusicCloud.
		return ((MyMusicCloud) this.getApplication()).isApplicationInBackground();
	}
	@Override
	public void setContentView(int viewResId) {
		super.setContentView(viewResId);
		this.loadMiniPlayer();
	}
	public void showMore(View view) {
		// The list is rebuilt on each call. Online it holds, in order, equalizer, add to playlist,
		// smart playlist, share and download or delete (positions 0 to 4). Offline it holds only
		// the equalizer at 0, so the other cases cannot be picked.
		pageOptionItems = new ArrayList<ContextMenuItem>();
		final Audio audio = (Audio) MediaManager.getInstance().getCurrentlyPlaying();
		if (!MyMusicCloud.getInstance().isOfflineMode()) {
			pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_equalizer_selector, this.getResources().getString(R.string.equalizer)));
			pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_add_playlist_selector, this.getResources().getString(R.string.add_to_playlist)));
			pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_smart_playlist_selector, this.getResources().getString(R.string.create_smart_playlist)));
			pageOptionItems.add(new ContextMenuItem(R.drawable.button_facebook_selector, this.getResources().getString(R.string.share)));
			// Online this dereferences the currently playing audio, so showMore needs a current
			// audio.
			if (audio.isDownloaded()) {
				pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_download_selector, this.getResources().getString(R.string.delete_from_device)));
			} else {
				pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_download_selector, this.getResources().getString(R.string.download_to_device)));
			}
		} else {
			pageOptionItems.add(new ContextMenuItem(R.drawable.context_menu_equalizer_selector, this.getResources().getString(R.string.equalizer)));
		}
		pageMenuAdapter = new ContextMenuAdapter(this, pageOptionItems);
		pageOptions.setAdapter(pageMenuAdapter);
		pageOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pageDialog.dismiss();
				switch (position) {
				case 0:
					BaseFragmentActivity.this.startActivity(new Intent(BaseFragmentActivity.this, PlayerEqualizer.class));
					break;
				case 1:
					List<ListModel> audios = new ArrayList<ListModel>();
					audios.add(audio);
					BaseFragmentActivity.this.addToPlaylist(audios);
					break;
				case 2:
					// Stored in task so that onDestroy can cancel it; the loader gets the audio id
					// along with fixed arguments.
					task = new CreateSmartPlaylistLoader(BaseFragmentActivity.this, audio.getId(), "UNIQUE_BY_ARTIST", 15).execute();
					break;
				case 3:
					if (!MyMusicCloud.getInstance().isOfflineMode()) {
						if (audio != null) {
							User user = MyMusicCloud.getInstance().getLoggedUser();
							String size = "150";
							// Builds a 150x150 cover URL from the album id, the size twice and the
							// user id. A nonzero cover change count adds a cacheToken query (for
							// example, count 3 adds "?cacheToken=3"), so a changed cover gets a
							// new URL; count 0 adds nothing.
							String img = "https://covers.media-cdn.example/mediaCovers/AlbumCover"
									.concat("/")
									.concat(audio.getAlbum().getId())
									.concat("/")
									.concat(size)
									.concat("_")
									.concat(size)
									.concat("_")
									.concat(user.getId())
									.concat(".png")
									.concat((audio.getAlbum().getCoverChangeCount() != 0) ? ("?cacheToken=".concat(String.valueOf(audio.getAlbum().getCoverChangeCount()))) : "");
							// Joins four resource fragments around the song, album and artist
							// names, with a quote character right after the song name.
							String text = Utils.getString(R.string.share_text_part_1)
									.concat(audio.getName())
									.concat("\"")
									.concat(Utils.getString(R.string.share_text_part_2))
									.concat(audio.getAlbum().getName())
									.concat(Utils.getString(R.string.share_text_part_3))
									.concat(audio.getArtist().getName())
									.concat(Utils.getString(R.string.share_text_part_4));
							BaseFragmentActivity.this.share(text, img);
						}
					} else {
						Utils.showAlert(BaseFragmentActivity.this, BaseFragmentActivity.this.getResources().getString(R.string.share_offline_message));
					}
					break;
				case 4:
					// An audio that is not downloadable only gets an explanation. One not yet
					// downloaded is queued only when online. A downloaded one is deleted and
					// reset.
					if (audio.isDownloadable()) {
						if (!audio.isDownloaded()) {
							if (!MyMusicCloud.getInstance().isOfflineMode()) {
								MediaDownloadManager.getInstance().addMediaToDownloadQueue(audio);
							}
						} else {
							FileUtils.deleteFile(audio);
							// After deletion, the enqueue id and downloaded flag are cleared and
							// saved. The broadcast then lets downloadReceiver on each open screen
							// call notifyUI.
							audio.setEnqueueId(0L);
							audio.setDownloaded(false);
							GenericDAO.getInstance().save(audio);
							LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(new Intent("com.pelratro.mmc.downloadedOrDeleted"));
						}
					} else {
						new Alert(BaseFragmentActivity.this, Utils.getString(R.string.download_blocked_explanation)).show();
					}
					break;
				default:
					break;
				}
			}
		});
		pageDialog.show();
	}
	public void repeat(View view) {
		// Toggles repeat, then reads the flag back to pick the button drawable; the REFRESH
		// broadcast tells other listeners about the change.
		SongPlayer.getInstance().setRepeat(!SongPlayer.getInstance().isRepeat());
		if (SongPlayer.getInstance().isRepeat()) {
			repeatButton.setBackgroundDrawable(repeatSelected);
		} else {
			repeatButton.setBackgroundDrawable(repeat);
		}
		MyMusicCloud.getInstance().sendBroadcast(new Intent(SongPlayer.REFRESH));
	}
	public void shuffle(View view) {
		// Shuffle goes through MediaManager, while the drawable follows SongPlayer.isShuffle as
		// read after the change.
		MediaManager.getInstance().setShuffleMode(!SongPlayer.getInstance().isShuffle());
		if (SongPlayer.getInstance().isShuffle()) {
			shuffleButton.setBackgroundDrawable(shuffleSelected);
		} else {
			shuffleButton.setBackgroundDrawable(shuffle);
		}
		MyMusicCloud.getInstance().sendBroadcast(new Intent(SongPlayer.REFRESH));
	}
	public void skipForward(View view) {
		// Advances through MediaManager, which picks the next queue item.
		MediaManager.getInstance().playNextSongInQueue();
	}
	public void skipBack(View view) {
		// When casting, the receiver's position in seconds replaces the local time.
		int time = SongPlayer.getInstance().getAudioTimeInSeconds();
		if(SongPlayer.getInstance().isChromecastActive()){
			time = MyMusicCloud.getInstance().getChannel().getPosition();
		}
		int currentPos = MyMusicCloud.getInstance().getQueue().getCurrentPosition();
		// On the first queue item, back always seeks to 0, locally and on the receiver when
		// casting.
		if (currentPos == 0) {
			SongPlayer.getInstance().setAudioTime(0);
			if(SongPlayer.getInstance().isChromecastActive()){
				MyMusicCloud.getInstance().sendMessage(MessageBuilder.buildSeekMessage(0));
			}
		} else {
			// Within the first three seconds (0, 1 or 2) back goes to the previous item; later it
			// restarts the current one. For example, at 2 s the previous song plays, at 5 s the
			// song seeks to 0. A negative time also restarts.
			if (time >= 0 && time < 3) {
				MediaManager.getInstance().playPreviousSongInQueue();
			} else {
				SongPlayer.getInstance().setAudioTime(0);
				if(SongPlayer.getInstance().isChromecastActive()){
					MyMusicCloud.getInstance().sendMessage(MessageBuilder.buildSeekMessage(0));
				}
			}
		}
	}
	public void showLyric(View view) {
		// Does nothing when no audio has been drawn yet, or when no pager page exists for the
		// current position.
		if (currentPlayingAudio != null) {
			if (!MyMusicCloud.getInstance().isOfflineMode()) {
				ScrollView lyric = this.getLyric();
				if (lyric != null) {
					// A visible lyric is hidden, and also on the receiver when casting. A hidden
					// one starts LyricLoader, which shows it only if text arrives.
					if (lyric.getVisibility() == View.VISIBLE) {
						lyric.setVisibility(View.INVISIBLE);
						if(SongPlayer.getInstance().isChromecastActive()){
							MyMusicCloud.getInstance().sendMessage(MessageBuilder.buildCustomMessage(Method.HIDE_LYRICS));
						}
					} else {
						task = new LyricLoader(currentPlayingAudio).execute();

					}
				}
			} else {
				Utils.showAlert(this, this.getResources().getString(R.string.lyrics_offline_message));
			}
		}
	}
	public void showQueue(View view) {
		this.startActivity(new Intent(this, Queue.class));
	}
	public void loadMiniPlayer() {
		// Both animations are loaded once and reused on every expand and collapse of the panel.
		final android.view.animation.Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		final android.view.animation.Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		// The layout must contain a MediaRouteButton with id chromecast; it shares the selector
		// built in onCreate.
		MediaRouteButton mMediaRouteButton = (MediaRouteButton) findViewById(R.id.chromecast);
        mMediaRouteButton.setRouteSelector(mediaRouteSelector);
		cover = (ImageView) findViewById(R.id.cover);
		header = (LinearLayout) findViewById(R.id.header);
		playerInfo = (LinearLayout) findViewById(R.id.playerInfo);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		com.pelratro.mmc.persistence.model.Queue queue = MyMusicCloud.getInstance().getQueue();
		// The panel is hidden for an empty queue and collapsed from hidden otherwise, the same
		// rule queueUpdateReceiver applies.
		if (queue.getAudios().isEmpty()) {
			slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
		} else {
			if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		}
		slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				// The action bar hides above the 0.89 slide offset and shows below it. The
				// isShowing checks avoid calling hide or show on every slide event.
				if (slideOffset >= 0.89) {
					if (getSupportActionBar().isShowing()) {
						getSupportActionBar().hide();
					}
				}
				if (slideOffset <= 0.89) {
					if (!getSupportActionBar().isShowing()) {
						getSupportActionBar().show();
					}
				}
			}
			@Override
			public void onPanelExpanded(View panel) {
				getSupportActionBar().hide();
				slidingLayout.setDragView(header);
				miniPlayer.startAnimation(slideOut);
				miniPlayer.setVisibility(View.GONE);
				playerHeader.startAnimation(slideIn);
				playerHeader.setVisibility(View.VISIBLE);
			}
			@Override
			public void onPanelCollapsed(View panel) {
				getSupportActionBar().show();
				slidingLayout.setDragView(playerInfo);
				miniPlayer.startAnimation(slideIn);
				miniPlayer.setVisibility(View.VISIBLE);
				playerHeader.startAnimation(slideOut);
				playerHeader.setVisibility(View.GONE);
			}
			@Override
			public void onPanelAnchored(View panel) {
			}
			@Override
			public void onPanelHidden(View panel) {
				getSupportActionBar().show();
			}
		});
		miniPlayer = (RelativeLayout) findViewById(R.id.miniPlayer);
		playerHeader = (RelativeLayout) findViewById(R.id.playerHeader);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int time;
				if (fromUser) {
					if (SongPlayer.getInstance().isChromecastActive()) {
						time = MyMusicCloud.getInstance().getChannel().getDuration();
						time *= progress;
						time /= 100;						
						MyMusicCloud.getInstance().sendMessage(MessageBuilder.buildSeekMessage(time));
					}
					else if (SongPlayer.getInstance().getTypeBeingPlayed() == SongPlayer.MP3 && !SongPlayer.getInstance().isDownloading()) {
						time = SongPlayer.getInstance().getAudioDuration();
						time *= progress;
						time /= 100;
						SongPlayer.getInstance().setAudioTime(time * 1000);
						if (SongPlayer.getInstance().isPaused()) {
							SongPlayer.getInstance().setPaused(true); // Just to set previous state
						}
					}
				}
			}
		});
		// Both listeners are removed in onDestroy, so the player keeps no reference to a destroyed
		// screen.
		SongPlayer.getInstance().addPlayerListener(this);
		SongPlayer.getInstance().addProgressDownloadListener(this);
		this.fullPlayerCoverSize = 250;
		this.miniPlayerCoverSize = 100;
		// The adapter takes the queue size at this moment, and the pager starts on the current
		// queue item.
		pagerAdapter = new CoverPagerAdapter();
		playerPager = (ViewPager) findViewById(R.id.playerPager);
		playerPager.setAdapter(pagerAdapter);
		// Atualiza o viewPager
		playerPager.setCurrentItem(queue.getCurrentPosition());
		cover.setBackgroundResource(R.drawable.album_cover);
		// With an empty queue the static cover stands in for the pager.
		if (MyMusicCloud.getInstance().getQueue().getAudios().isEmpty()) {
			playerPager.setVisibility(View.GONE);
			cover.setVisibility(View.VISIBLE);
		} else {
			playerPager.setVisibility(View.VISIBLE);
			cover.setVisibility(View.GONE);
		}
		playerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int viewPosition) {
				ScrollView lyric = BaseFragmentActivity.this.getLyric();
				if (lyric != null) {
					lyric.setVisibility(View.INVISIBLE);
				}
				MediaManager.getInstance().playOffset(viewPosition);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// playOffset runs only while dragging is true, that is, between SCROLL_STATE_DRAGGING and
		// the next IDLE. Page changes made by code, such as setCurrentItem in queueUpdateReceiver,
		// therefore select a page without restarting playback. Every page change hides the lyric
		// view.
		playerPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			private boolean dragging = false;
			@Override
			public void onPageSelected(int viewPosition) {
				ScrollView lyric = BaseFragmentActivity.this.getLyric();
				if (lyric != null) {
					lyric.setVisibility(View.INVISIBLE);
				}
				if (dragging) {
					MediaManager.getInstance().playOffset(viewPosition);		
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					dragging = true;
				} else if (state == ViewPager.SCROLL_STATE_IDLE) {
					dragging = false;
				}
			}

		});
		// Both spinners get the same fixed color filter on their indeterminate drawable.
		loading = (ProgressBar) findViewById(R.id.loading);
		loading.getIndeterminateDrawable().setColorFilter(0xFF00A4E7, android.graphics.PorterDuff.Mode.SRC_IN);
		loadingMiniPlayer = (ProgressBar) findViewById(R.id.loadingMiniPlayer);
		loadingMiniPlayer.getIndeterminateDrawable().setColorFilter(0xFF00A4E7, android.graphics.PorterDuff.Mode.SRC_IN);
		// The drawables are kept as single instances so that Animation can compare button
		// backgrounds by identity.
		playSelected = this.getResources().getDrawable(R.drawable.play_selected);
		pauseSelected = this.getResources().getDrawable(R.drawable.pause_selected);
		repeat = this.getResources().getDrawable(R.drawable.repeat);
		repeatSelected = this.getResources().getDrawable(R.drawable.repeat_selected);
		shuffle = this.getResources().getDrawable(R.drawable.shuffle);
		shuffleSelected = this.getResources().getDrawable(R.drawable.shuffle_selected);
		artist = (TextView) this.findViewById(R.id.artist);
		track = (TextView) this.findViewById(R.id.track);
		currentTime = (TextView) this.findViewById(R.id.currentTime);
		durationTime = (TextView) this.findViewById(R.id.durationTime);
		seekBar = (SeekBar) this.findViewById(R.id.seekBar);
		playButton = (ImageButton) this.findViewById(R.id.play);
		repeatButton = (ImageButton) this.findViewById(R.id.repeat);
		shuffleButton = (ImageButton) this.findViewById(R.id.shuffle);
		artistMiniPlayer = (TextView) this.findViewById(R.id.artistMiniPlayer);
		trackMiniPlayer = (TextView) this.findViewById(R.id.trackMiniPlayer);
		coverMiniPlayer = (ImageView) this.findViewById(R.id.coverMiniPlayer);
		playButtonMiniPlayer = (ImageButton) this.findViewById(R.id.playMiniPlayer);
		animation = new Animation();
		// The Timer thread never touches views; it only posts Animation to the UI handler, first
		// immediately and then every 700 ms.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(animation);
			}
		}, 0, 700);
	}
	/**
	 * Pages one cover per queue audio. The count is cached: the constructor takes it from the
	 * queue (0 if the queue is null), and later it is refreshed only on the first getCount after
	 * notifyDataSetChanged.
	 */
	public class CoverPagerAdapter extends PagerAdapter {
		private int count = 0;
		public CoverPagerAdapter() {
			com.pelratro.mmc.persistence.model.Queue queue = MyMusicCloud.getInstance().getQueue();
			if (queue != null) {
				this.count = queue.getAudios().size();
			} else {
				this.count = 0;
			}
		}
		private boolean notified = false;
		public int getCount() {
			// The notified flag makes the count follow the live queue after a notify; otherwise
			// the cached value stays even if the queue changes.
			if (this.notified) {
				this.count = MyMusicCloud.getInstance().getQueue().getAudios().size();
				this.notified = false;
			}
			return count;
		}
		public void notifyDataSetChanged() {
			this.notified = true;
			super.notifyDataSetChanged();
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page layout itself as the key, so identity is the match.
			return view == ((View) object);
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			RelativeLayout layout = (RelativeLayout) BaseFragmentActivity.this.getLayoutInflater().inflate(R.layout.player_cover_view, null);
			layout.setTag(position);
			List<ListModel> audios = MyMusicCloud.getInstance().getQueue().getAudios();
			if (!audios.isEmpty() && position < audios.size()) {
				Audio audio = (Audio) audios.get(position);
				User user = MyMusicCloud.getInstance().getLoggedUser();
				ImageView coverImage = (ImageView) layout.findViewById(R.id.cover);
				String url = "https://covers.media-cdn.example/mediaCovers/AlbumCover"
						.concat("/")
						.concat(audio.getAlbum().getId())
						.concat("/")
						.concat(String.valueOf(fullPlayerCoverSize))
						.concat("_")
						.concat(String.valueOf(fullPlayerCoverSize))
						.concat("_")
						.concat(user.getId())
						.concat(".png")
						.concat((audio.getAlbum().getCoverChangeCount() != 0) ? ("?cacheToken=".concat(String.valueOf(audio.getAlbum().getCoverChangeCount()))) : "");
				// Loads the 250-pixel cover with the album_cover drawable as placeholder and error
				// image; NetworkPolicy.NO_CACHE skips the disk cache.
				MyMusicCloud.getImageLoader().load(url).error(R.drawable.album_cover).placeholder(R.drawable.album_cover).networkPolicy(NetworkPolicy.NO_CACHE).into(coverImage);
			}
			((ViewPager) container).addView(layout, 0);
			return layout;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			RelativeLayout layout = (RelativeLayout) object;
			MyMusicCloud.getImageLoader().cancelRequest(coverMiniPlayer);
			ImageView coverImage = (ImageView) layout.findViewById(R.id.cover);
			MyMusicCloud.getImageLoader().cancelRequest(coverImage);
			((ViewPager) container).removeView((View) object);
		}
	}
	public void addToPlaylist(List<ListModel> audios) {
		// Only non-dynamic playlists are offered. Names are added in the same order, so a tap at
		// index i maps to playlists.get(i); a null result leaves an empty list.
		final List<ListModel> playlists = GenericDAO.getInstance().search(Playlist.class, new NotDynamicPlaylistFilter(), false);
		List<String> names = new ArrayList<String>();
		if (playlists != null) {
			for (ListModel p : playlists) {
				names.add(p.getName());
			}
		}
		// Kept in a final local so that the anonymous click listeners can capture it.
		final List<ListModel> finalAudios = audios;
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseFragmentActivity.this);
		builder.setTitle(this.getResources().getString(R.string.add_to_playlist));
		builder.setItems(names.toArray(new String[] {}), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Choosing an existing playlist sends AddToPlaylistRequest, appends the audios
				// locally, saves the playlist and shows a success toast.
				Playlist p = (Playlist) playlists.get(item);
				p.setSize(finalAudios.size());
				AddToPlaylistRequest request = new AddToPlaylistRequest(p, finalAudios);
				NetworkManager.getInstance().doRequest(request);
				for (Model m : finalAudios) {
					p.addAudio((Audio) m);
				}
				GenericDAO.getInstance().save(p);
				Utils.showToast(MyMusicCloud.getInstance().getResources().getString(R.string.songs_added_successfully_message));
			}
		});
		builder.setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(this.getResources().getString(R.string.new_playlist), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The popup is kept in a field because its click listener reads the typed name
				// back from it.
				popup = new NamePopup(BaseFragmentActivity.this, new OnClickListener() {
					public void onClick() {
						popup.dismiss();
						Playlist playlist = new Playlist();
						playlist.setName(popup.getName());
						playlist.setSize(finalAudios.size());
						for (Model m : finalAudios) {
							playlist.addAudio((Audio) m);
						}
						// The new playlist is created through CreateNewPlaylistLoader, stored in
						// task so that onDestroy can cancel it.
						task = new CreateNewPlaylistLoader(BaseFragmentActivity.this, playlist, false).execute();
					}
				});
				popup.show();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Request code 1 is the payment drop-in. unlockListeners runs for every result code before the
	 * switch. Any other request code goes to the Facebook callback manager.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Braintree payment request
		if(requestCode == 1){
			PurchasePopup.getInstance().getBraintree().unlockListeners();
			switch(resultCode){
				case Activity.RESULT_OK:
					// use the result to update your UI and send the payment method nonce to your server
					String paymentMethodNonce = data.getStringExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE");					
					PaymentMethod method = (PaymentMethod) data.getSerializableExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD");
					// The payment method's type label decides whether PurchaseLoader is told this
					// is a PayPal payment; the nonce and the application's stored purchase element
					// go with it.
					boolean isPayPal = method.getTypeLabel().equals("PayPal");					
					task = new PurchaseLoader(this, MyMusicCloud.getInstance().getPurchaseElement(), paymentMethodNonce, isPayPal).execute();
					break;
				// Braintree drop-in error results
				case 2:
				case 3:
				case 4:
					Utils.showAlert(this, Utils.getString(R.string.unexpected_error_buy_message));
					break;
				default:
					break;
			}			 
		} else{
			// Other results go to the Facebook callback manager
		    callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}


	/**
	 * Store actions are all delegated to StoreHelper, which keeps the preview state that onPause
	 * and onDestroy reset.
	 */
	public void buyTrack(View view){	
		helper.buyTrack(view);
	}
	public void buyAlbum(View view){
		helper.buyAlbum(view);
	}
	
	public void buyAlbum(StoreElement element){
		helper.buyAlbum(element);
	}
	
	public void playPreview(StoreElement element, View view) {
		helper.playPreview(element, view);
	}
	
	public void stopPreview(StoreElement element, View view) {
		helper.stopPreview(element, view);	
	}
	
	public void play(View view) {
		// Taps are ignored while the player is buffering.
		if(!SongPlayer.getInstance().isBuffering()) {
			int audioTime = SongPlayer.getInstance().getAudioTime();
			int audioTimeInSec = SongPlayer.getInstance().getAudioTimeInSeconds();
			int audioDuration = SongPlayer.getInstance().getAudioDuration();	
			// When casting with a channel, the receiver's position in seconds (times 1000 for
			// milliseconds) and its duration replace the local values.
			if(SongPlayer.getInstance().isChromecastActive() && MyMusicCloud.getInstance().getChannel() != null){
				audioTime = MyMusicCloud.getInstance().getChannel().getPosition() * 1000;
				audioTimeInSec = MyMusicCloud.getInstance().getChannel().getPosition();
				audioDuration = MyMusicCloud.getInstance().getChannel().getDuration();
			}
			// A finished track restarts the current queue item. For example, a receiver at 180 of
			// 180 seconds gives a nonzero time equal to the duration.
			if (audioTime != 0 && audioTimeInSec == audioDuration) {
				MediaManager.getInstance().playOffset(MyMusicCloud.getInstance().getQueue().getCurrentPosition());
			} else {
				com.pelratro.mmc.persistence.model.Queue queue = MyMusicCloud.getInstance().getQueue();
				if (queue != null) {
					if(SongPlayer.getInstance().isChromecastActive()){
						// When casting and the receiver reports no duration, the current item is
						// loaded on the receiver. Otherwise the paused flag is toggled and PAUSE
						// or RESUME is sent to match it.
						if (MyMusicCloud.getInstance().getChannel().getDuration() == 0 && queue.getCurrentPosition() > -1) {
							MediaManager.getInstance().playOffset(queue.getCurrentPosition());
						} else {
							SongPlayer.getInstance().setPaused(!SongPlayer.getInstance().isPaused());
							SongPlayer.getInstance().setPreviousPausedState(SongPlayer.getInstance().isPaused());
							boolean paused = SongPlayer.getInstance().isPaused();
							if(paused){
								MyMusicCloud.getInstance().sendMessage(MessageBuilder.buildCustomMessage(Method.PAUSE));
							} else {
								MyMusicCloud.getInstance().sendMessage(MessageBuilder.buildCustomMessage(Method.RESUME));
							}
						}	
					} else if (SongPlayer.getInstance().getPlayer() == null && queue.getCurrentPosition() > -1) {
						MediaManager.getInstance().playOffset(queue.getCurrentPosition());
					} else {
						SongPlayer.getInstance().setPaused(!SongPlayer.getInstance().isPaused());
						SongPlayer.getInstance().setPreviousPausedState(SongPlayer.getInstance().isPaused());
					}
				}
			}
		}
	}
	public void playAll(View view){
		// Adds the subclass's elements to the queue through MediaManager.
		MediaManager.getInstance().addToQueue(elements, false, true);
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The volume keys change the music stream by one step and show the system UI with a click.
        // The event is consumed by returning true, so the default key handling does not run for
        // these keys.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
	}
	@Override
	public void valueChanged(final int newValue) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loading.setVisibility(View.GONE);
				playButton.setVisibility(View.VISIBLE);
				loadingMiniPlayer.setVisibility(View.GONE);
				playButtonMiniPlayer.setVisibility(View.VISIBLE);
			}
		});
		if (progress != null) {
			this.progress.setProgress(newValue);
		}
	}
	@Override
	public void stop() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loading.setVisibility(View.GONE);
				playButton.setVisibility(View.VISIBLE);
				loadingMiniPlayer.setVisibility(View.GONE);
				playButtonMiniPlayer.setVisibility(View.VISIBLE);
			}
		});
		if (this.progress != null) {
			this.progress.dismiss();
			this.progress = null;
		}
	}
	@Override
	public void finished() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loading.setVisibility(View.GONE);
				playButton.setVisibility(View.VISIBLE);
				loadingMiniPlayer.setVisibility(View.GONE);
				playButtonMiniPlayer.setVisibility(View.VISIBLE);
			}
		});
		if (this.progress != null) {
			this.progress.dismiss();
			this.progress = null;
		}
	}
	@Override
	public void start() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {			
				if (!isFinishing()) {				
					progress = new ProgressPopup(BaseFragmentActivity.this, R.string.downloading_message, true, false, new OnBackListener() {
						@Override
						public void onBack() {
							SongPlayer.getInstance().stop();
							progress = null;
						}
					});
					progress.show();
				}
			}
		});
	}
	/**
	 * These player and preview callbacks do nothing here; Animation polls the player state on each
	 * tick instead.
	 */
	@Override
	public void started() {
	}
	@Override
	public void paused() {
	}
	@Override
	public void stopped() {
	}
	@Override
	public void finishedPlaying() {
	}
	@Override
	public void previewStarted() {
	}
	@Override
	public void previewStopped() {
	}
	@Override
	public void previewFinished() {
	}
	/**
	 * loading is null until loadMiniPlayer has run, so the spinner swap is skipped in that case.
	 */
	public void streamStarted() {
		BaseFragmentActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loading != null) {
					loading.setVisibility(View.VISIBLE);
					playButton.setVisibility(View.GONE);
					loadingMiniPlayer.setVisibility(View.VISIBLE);
					playButtonMiniPlayer.setVisibility(View.GONE);
				}
			}
		});
	}
	public void streamFinished() {
		BaseFragmentActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loading != null) {
					loading.setVisibility(View.GONE);
					playButton.setVisibility(View.VISIBLE);
					loadingMiniPlayer.setVisibility(View.GONE);
					playButtonMiniPlayer.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	public void buffering(int percentage) {
	}
	/**
	 * Finds the pager page tagged with the current queue position and clamps -1 to 0. The boxed
	 * int matches the Integer tag through equals. It returns null when the queue is null or that
	 * page has not been created.
	 */
	public ScrollView getLyric() {
		ScrollView lyric = null;
		if (MyMusicCloud.getInstance().getQueue() != null) {
			int pos = MyMusicCloud.getInstance().getQueue().getCurrentPosition();
			pos = pos < 0 ? 0 : pos;
			if (this.playerPager.findViewWithTag(pos) != null) {
				lyric = (ScrollView) this.playerPager.findViewWithTag(pos).findViewById(R.id.lyric);
			}
		}
		return lyric;
	}
	/**
	 * The lyric view passed in must not be null.
	 */
	public TextView getLyricContent(ScrollView lyric) {
		return (TextView) lyric.findViewById(R.id.lyricContent);
	}
	/**
	 * Same lookup as getLyric, but the queue is not null-checked. The page's spinner gets the
	 * shared color filter each time it is fetched.
	 */
	public ProgressBar getLoading() {
		ProgressBar loading = null;
		int pos = MyMusicCloud.getInstance().getQueue().getCurrentPosition();
		pos = pos < 0 ? 0 : pos;
		if (this.playerPager.findViewWithTag(pos) != null) {
			loading = (ProgressBar) this.playerPager.findViewWithTag(pos).findViewById(R.id.loading);
			loading.getIndeterminateDrawable().setColorFilter(0xFF00A4E7, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		return loading;
	}
	/**
	 * Runs on the UI thread every 700 ms and redraws the player from polled state. Button
	 * backgrounds are compared by drawable identity, so a drawable is set again only when the
	 * state has changed.
	 */
	public class Animation implements Runnable {
		public void run() {
			Audio audio = (Audio) MediaManager.getInstance().getCurrentlyPlaying();
			if (audio != null) {
				// Comparar referencialmente..
				if (currentPlayingAudio != audio) {
					currentPlayingAudio = audio;
					track.setText(currentPlayingAudio.getName());
					artist.setText(currentPlayingAudio.getArtist().getName());
					trackMiniPlayer.setText(currentPlayingAudio.getName());
					artistMiniPlayer.setText(currentPlayingAudio.getArtist().getName());
					currentTime.setText("00:00");
					durationTime.setText(currentPlayingAudio.getDurationTime());
					User user = MyMusicCloud.getInstance().getLoggedUser();
					String url = "https://covers.media-cdn.example/mediaCovers/AlbumCover"
							.concat("/")
							.concat(currentPlayingAudio.getAlbum().getId())
							.concat("/")
							.concat(String.valueOf(miniPlayerCoverSize))
							.concat("_")
							.concat(String.valueOf(miniPlayerCoverSize))
							.concat("_")
							.concat(user.getId())
							.concat(".png")
							.concat((currentPlayingAudio.getAlbum().getCoverChangeCount() != 0) ? ("?cacheToken=".concat(String.valueOf(currentPlayingAudio.getAlbum().getCoverChangeCount()))) : "");
					MyMusicCloud.getImageLoader().load(url).error(R.drawable.album_cover).placeholder(R.drawable.album_cover).networkPolicy(NetworkPolicy.NO_CACHE).into(coverMiniPlayer);
				}
				// Progress and time are polled only for local MP3 playback that is not buffering.
				if (!SongPlayer.getInstance().isBuffering() && SongPlayer.getInstance().getTypeBeingPlayed() == SongPlayer.MP3 && !SongPlayer.getInstance().isChromecastActive()) {
					int time = SongPlayer.getInstance().getAudioTimeInSeconds();
					// Progress is a whole percentage; Math.max avoids division by zero for a zero
					// duration. For example, 90 s into a 240 s track gives 9000 / 240 = 37.
					int progress = (time * 100) / Math.max(1, currentPlayingAudio.getDuration());
					seekBar.setProgress(progress);
					currentTime.setText(Utils.secondsAsTime(time));
					if (SongPlayer.getInstance().isPaused()) {
						if (playButtonMiniPlayer.getBackground() != playSelected) {
							playButtonMiniPlayer.setBackgroundDrawable(playSelected);
						}
						if (playButton.getBackground() != playSelected) {
							playButton.setBackgroundDrawable(playSelected);
						}
					} else if (SongPlayer.getInstance().getAudioTimeInSeconds() == SongPlayer.getInstance().getAudioDuration()) {
						if (playButtonMiniPlayer.getBackground() != playSelected) {
							playButtonMiniPlayer.setBackgroundDrawable(playSelected);
						}
						if (playButton.getBackground() != playSelected) {
							playButton.setBackgroundDrawable(playSelected);
						}
					} else {
						if (playButtonMiniPlayer.getBackground() != pauseSelected) {
							playButtonMiniPlayer.setBackgroundDrawable(pauseSelected);
						}
						if (playButton.getBackground() != pauseSelected) {
							playButton.setBackgroundDrawable(pauseSelected);
						}
					}
				}else if(SongPlayer.getInstance().isChromecastActive()){
					if (SongPlayer.getInstance().isPaused()) {
						if (playButtonMiniPlayer.getBackground() != playSelected) {
							playButtonMiniPlayer.setBackgroundDrawable(playSelected);
						}
						if (playButton.getBackground() != playSelected) {
							playButton.setBackgroundDrawable(playSelected);
						}
					} else {
						if(MyMusicCloud.getInstance().getChannel() != null){
							if(MyMusicCloud.getInstance().getChannel().getPosition() == MyMusicCloud.getInstance().getChannel().getDuration()){
								if (playButtonMiniPlayer.getBackground() != playSelected) {
									playButtonMiniPlayer.setBackgroundDrawable(playSelected);
								}
								if (playButton.getBackground() != playSelected) {
									playButton.setBackgroundDrawable(playSelected);
								}
							} else {
								if (playButtonMiniPlayer.getBackground() != pauseSelected) {
									playButtonMiniPlayer.setBackgroundDrawable(pauseSelected);
								}
								if (playButton.getBackground() != pauseSelected) {
									playButton.setBackgroundDrawable(pauseSelected);
								}
							}
						}							
					}
				} else {
					// While buffering or playing something other than an MP3 locally, progress
					// resets and the play icon shows.
					if(!SongPlayer.getInstance().isChromecastActive()) {
						seekBar.setProgress(0);
						currentTime.setText("00:00");
					}
					if (playButtonMiniPlayer.getBackground() != playSelected) {
						playButtonMiniPlayer.setBackgroundDrawable(playSelected);
					}
					if (playButton.getBackground() != playSelected) {
						playButton.setBackgroundDrawable(playSelected);
					}
				}
				// Repeat and shuffle are synced on every tick, so changes made elsewhere also
				// reach these buttons.
				if (SongPlayer.getInstance().isRepeat()) {
					if (repeatButton.getBackground() != repeatSelected) {
						repeatButton.setBackgroundDrawable(repeatSelected);
					}
				} else {
					if (repeatButton.getBackground() != repeat) {
						repeatButton.setBackgroundDrawable(repeat);
					}
				}
				if (SongPlayer.getInstance().isShuffle()) {
					if (shuffleButton.getBackground() != shuffleSelected) {
						shuffleButton.setBackgroundDrawable(shuffleSelected);
					}
				} else {
					if (shuffleButton.getBackground() != shuffle) {
						shuffleButton.setBackgroundDrawable(shuffle);
					}
				}
			} else {
				// With nothing playing, every field resets to the "pick a song" state and the
				// panel is hidden.
				seekBar.setProgress(0);
				durationTime.setText("00:00");
				currentTime.setText("00:00");
				artistMiniPlayer.setText("");
				trackMiniPlayer.setText(BaseFragmentActivity.this.getResources().getString(R.string.pick_song));
				artist.setText("");
				track.setText(BaseFragmentActivity.this.getResources().getString(R.string.pick_song));
				coverMiniPlayer.setBackgroundResource(R.drawable.album_cover);
				playButtonMiniPlayer.setBackgroundDrawable(playSelected);
				playButton.setBackgroundDrawable(playSelected);

				if (SongPlayer.getInstance().isRepeat()) {
					if (repeatButton.getBackground() != repeatSelected) {
						repeatButton.setBackgroundDrawable(repeatSelected);
					}
				} else {
					if (repeatButton.getBackground() != repeat) {
						repeatButton.setBackgroundDrawable(repeat);
					}
				}
				if (SongPlayer.getInstance().isShuffle()) {
					if (shuffleButton.getBackground() != shuffleSelected) {
						shuffleButton.setBackgroundDrawable(shuffleSelected);
					}
				} else {
					if (shuffleButton.getBackground() != shuffle) {
						shuffleButton.setBackgroundDrawable(shuffle);
					}
				}
				if (slidingLayout != null) {
					slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
				}
			}
		}
	}
	/**
	 * The constructor runs on the calling thread and shows the current page's spinner. The
	 * background step clears the stored lyric before a blocking request, so a null lyric
	 * afterwards means none arrived.
	 */
	public class LyricLoader extends AsyncTask<Void, Void, Void> {
		private Audio audio;
		private LyricsRequest request;
		public LyricLoader(Audio audio) {
			this.audio = audio;
			if (getLoading() != null) {
				getLoading().setVisibility(View.VISIBLE);
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			MyMusicCloud.getInstance().setLyric(null);
			request = new LyricsRequest(audio);
			NetworkManager.getInstance().doRequestAndWait(request);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if (getLoading() != null) {
				getLoading().setVisibility(View.GONE);
			}
			final Spanned text = MyMusicCloud.getInstance().getLyric();
			if (text != null) {
				// On success the current page's lyric view is shown with the text.
				final ScrollView layout = getLyric();
				layout.setVisibility(View.VISIBLE);
				getLyricContent(layout).setText(text);
				// When casting, the lyric is also sent as HTML. Scrolling sends the offset as a
				// percentage of the view's width; for example, a scroll of 300 on a 600-pixel view
				// sends 50.
				if(SongPlayer.getInstance().isChromecastActive()){
					MyMusicCloud.getInstance().sendMessage(MessageBuilder.buildLyricMessage(Html.toHtml(text)));
					layout.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

				        @Override
				        public void onScrollChanged() {
                            int y = layout.getScrollY();
                            int scrollY = (y * 100) / layout.getWidth(); 
                            MyMusicCloud.getInstance().sendMessage(MessageBuilder.buildLyricScrollMessage(scrollY));
				        }
				    });
				}
			} else {
				Utils.showAlert(BaseFragmentActivity.this, BaseFragmentActivity.this.getResources().getString(R.string.no_lyric));
			}
		}
	}
	public void share(String text, String img) {
		// The share callbacks do not act on the outcome, and the dialog shows only when link
		// content can be displayed.
		ShareDialog shareDialog = new ShareDialog(this);
		// this part is optional
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {

			}
			@Override
			public void onCancel() {

			}
			@Override
			public void onError(FacebookException error) {

			}
		});
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			User user = MyMusicCloud.getInstance().getLoggedUser();
			String title = user.getName();
			// A missing or blank user name falls back to the fixed title.
			if (title == null || title.trim().equals("")) {
				title = "MyMusicCloud";
			}
			ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse("http://www.app-home.example")).setContentTitle(title).setContentDescription(text).setImageUrl(Uri.parse(img)).build();
			shareDialog.show(linkContent);
		}
	}
	/**
	 * Hook that downloadReceiver calls, and queueUpdateReceiver calls on Queue screens; subclasses
	 * override it to refresh their content.
	 */
	public void notifyUI(boolean similar) {

	}
	public void onConnected(Bundle connectionHint) {
		// After a suspension, reconnecting only clears the flag and keeps the running receiver
		// session.
		if (waitingForReconnect) {
			waitingForReconnect = false;
		} else {
			try {
				// Launches the receiver app with relaunch set to false. On success a new channel
				// is stored on the application, registered for receiver messages, and the receiver
				// volume is set to 1.0.
				Cast.CastApi.launchApplication(MyMusicCloud.getInstance().getGoogleApiClient(), getString(R.string.chromecast_app_id), false)
				        .setResultCallback(
				                new ResultCallback<Cast.ApplicationConnectionResult>() {
				                    @Override
				                    public void onResult(Cast.ApplicationConnectionResult result) {
				                        Status status = result.getStatus();
				                        if (status.isSuccess()) {
				                            String sessionId = result.getSessionId();
				                            String applicationStatus = result.getApplicationStatus();
				                            boolean wasLaunched = result.getWasLaunched();
			    		    				ChromecastChannel channel = new ChromecastChannel(BaseFragmentActivity.this);
			    		    				MyMusicCloud.getInstance().setChannel(channel);
				                            try {
				                            	Cast.CastApi.setMessageReceivedCallbacks(MyMusicCloud.getInstance().getGoogleApiClient(), channel.getNamespace(), channel);
				                            	Cast.CastApi.setVolume(MyMusicCloud.getInstance().getGoogleApiClient(), 1.0d);
							    				// A playing snapshot loads the current audio, seeks
							    				// to the saved second and hides lyrics. A paused
							    				// snapshot with a nonzero position does the same
							    				// plus PAUSE and marks the player paused. At
							    				// position 0 nothing is sent.
							    				if(isPlaying){
				                		        	Audio audio = (Audio) MediaManager.getInstance().getCurrentlyPlaying();
				                		            MyMusicCloud.getInstance().sendMessage(MessageBuilder.buildLoadedUserMediaMessage(audio));
				                		            MyMusicCloud.getInstance().sendMessage(MessageBuilder.buildSeekMessage(currentTimeInSeconds));
				                		            MyMusicCloud.getInstance().sendMessage(MessageBuilder.buildCustomMessage(Method.HIDE_LYRICS));
							    				} else {
							    					if(currentTimeInSeconds != 0){
							    			        	Audio audio = (Audio) MediaManager.getInstance().getCurrentlyPlaying();
							    			            MyMusicCloud.getInstance().sendMessage(MessageBuilder.buildLoadedUserMediaMessage(audio));
							    			            MyMusicCloud.getInstance().sendMessage(MessageBuilder.buildSeekMessage(currentTimeInSeconds));
							    			            MyMusicCloud.getInstance().sendMessage(MessageBuilder.buildCustomMessage(Method.PAUSE));
							    			            MyMusicCloud.getInstance().sendMessage(MessageBuilder.buildCustomMessage(Method.HIDE_LYRICS));
							    			            SongPlayer.getInstance().setPaused(true);
							    					}
							    				}
				                            } catch (IOException e) {
				                                Log.e("CAST", "Exception while creating channel", e);
				                            }
				                        }
				                    }
				                });
			} catch (Exception e) {
				
			}
		}
	}
	public void onConnectionSuspended(int cause) {
		// Marks the suspension so that the next onConnected does not launch the app again.
		waitingForReconnect = true;
	}
	public void onConnectionFailed(ConnectionResult result) {
	}
	/**
	 * Null-guarded so that callers can use it before loadMiniPlayer has bound the seek bar.
	 */
	public void setSeekBarProgress(int progress){
		if(seekBar != null)
			seekBar.setProgress(progress);
	}
	/**
	 * Formats the seconds through Utils.secondsAsTime and is null-guarded in the same way.
	 */
	public void setCurrentTime(int seconds){
		if(currentTime != null)
			currentTime.setText(Utils.secondsAsTime(seconds));
	}
}
