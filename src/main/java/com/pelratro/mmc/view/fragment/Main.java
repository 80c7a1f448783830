/*
 * An activity that shows five tab fragments in a ViewPager with a tab strip, and reacts to scan,
 * match and upload progress that other components announce through local broadcasts. The tab
 * fragments are created once and kept in fields. MenuAdapter hands out those same instances, the
 * page listener marks which one is showing, and notifyUI refreshes the four list tabs. Incoming
 * calls pause SongPlayer until the phone is idle again. Most broadcast receivers live from
 * onCreate to onDestroy, but the one that starts uploads is registered only between onResume and
 * onPause.
 */
package com.pelratro.mmc.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.filesystem.FileScanner;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.MustUploadMedia;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.player.SongPlayer;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.CommonRequest;
import com.pelratro.mmc.synchronize.request.json.GetUserDetailsRequest;
import com.pelratro.mmc.synchronize.request.json.StatusRequest;
import com.pelratro.mmc.view.activity.MusicFound;
import com.pelratro.mmc.view.activity.NoMusicFound;
import com.pelratro.mmc.view.activity.TVActivation;
import com.pelratro.mmc.view.activity.UpgradeWithFreeAlbum;
import com.pelratro.mmc.view.dialog.CancelTrackImportPopup;
import com.pelratro.mmc.view.dialog.ConnectionTypePopup;
import com.pelratro.mmc.view.dialog.ImportedSuccessfullyPopup;
import com.pelratro.mmc.view.dialog.LogoutPopup;

import net.hockeyapp.android.CrashManager;

public class Main extends BaseFragmentActivity {

	/**
	 * The tab fragments are filled by onCreate or onAttachFragment. getItem, the page listener and
	 * notifyUI all call them directly, so each must be non-null once onCreate has run.
	 */
	Tracks tracks;
	Albums albums;
	Artists artists;
	Playlists playlists;
	private ViewPager pager;
	private MenuAdapter adapter;
	private PagerSlidingTabStrip tabs;
	private Store store;
	/**
	 * The popup is created lazily on the first cellular warning and then reused. It is shown again
	 * only when it is not already on screen, so repeated broadcasts never stack dialogs.
	 */
	private ConnectionTypePopup connectionTypePopup;
	/**
	 * True only while page 4 is selected. onOptionsItemSelected reads it to choose which search
	 * screen to open.
	 */
	boolean storeVisible;
	/**
	 * The listener is kept in a field so onDestroy can pass the same instance with LISTEN_NONE to
	 * stop call-state updates.
	 */
	private PhoneStateListener phoneStateListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// instantiate is Fragment's static factory, so the class it is called through does not
		// matter. Each tab fragment is created once and kept in a field, so the pager, notifyUI
		// and the page listener all use the same instances. A tab that the fragment manager
		// restored (the activity was recreated) is already in its field (onAttachFragment).
		if (this.tracks == null) this.tracks = (Tracks) Tracks.instantiate(this, Tracks.class.getName(),
				null);
		if (this.albums == null) this.albums = (Albums) Tracks.instantiate(this, Albums.class.getName(),
				null);
		if (this.artists == null) this.artists = (Artists) Tracks.instantiate(this,
				Artists.class.getName(), null);
		if (this.playlists == null) this.playlists = (Playlists) Tracks.instantiate(this,
				Playlists.class.getName(), null);
		if (this.store == null) this.store = (Store) Tracks.instantiate(this,
				Store.class.getName(), null);

		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);

		// The adapter must be on the pager before tabs.setViewPager, because the strip builds its
		// tabs from the pager's adapter count and page titles.
		adapter = new MenuAdapter(getSupportFragmentManager());

		pager.setAdapter(adapter);

		tabs.setViewPager(pager);
		tabs.setIndicatorColor(getResources().getColor(R.color.blue));

		// The listener is given to the strip rather than the pager. The strip takes over the
		// pager's page listener and forwards events to this delegate.
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				switch(position){
					case 0:
						tracks.setShowing(true);
						albums.setShowing(false);
						artists.setShowing(false);
						playlists.setShowing(false);
						storeVisible = false;
						break;
					case 1:
						tracks.setShowing(false);
						albums.setShowing(true);
						artists.setShowing(false);
						playlists.setShowing(false);
						storeVisible = false;
						break;
					case 2:
						tracks.setShowing(false);
						albums.setShowing(false);
						artists.setShowing(true);
						playlists.setShowing(false);
						storeVisible = false;
						break;
					case 3:
						albums.setShowing(false);
						tracks.setShowing(false);
						artists.setShowing(false);
						playlists.setShowing(true);
						storeVisible = false;
						break;
					case 4:
						tracks.setShowing(false);
						albums.setShowing(false);
						artists.setShowing(false);
						playlists.setShowing(false);
						storeVisible = true;
						break;
					default:
						break;

				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		// The activity opens on position 1 rather than the first tab.
		pager.setCurrentItem(1);
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Get the telephony manager
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		//Starting listening for PhoneState changes
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
			          // If the phone is awaiting for user's answer
				      case TelephonyManager.CALL_STATE_RINGING:
				    	  SongPlayer.getInstance().setPaused(true);
			              break;
			          // If a call is in progress
				      case TelephonyManager.CALL_STATE_OFFHOOK:
				    	  SongPlayer.getInstance().setPaused(true);
			              break;
			          case TelephonyManager.CALL_STATE_IDLE:
							SongPlayer.getInstance().setPaused(SongPlayer.getInstance().isPreviousPausedState());
							break;
				}
			}
		};
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// The banner is hidden for unlimited users and for anyone whose stored launch count is
		// below 3. For example, a stored count of 2 hides it, while 3 leaves it as the layout sets
		// it.
		RelativeLayout upgradeBanner = (RelativeLayout) findViewById(R.id.upgrade_banner);
		User user = MyMusicCloud.getInstance().getLoggedUser();
		if (user.isUnlimited()) {
			upgradeBanner.setVisibility(RelativeLayout.INVISIBLE);
		} else if (MyMusicCloud.getInstance().getLongValueByKey("LAUNCH_TIMES") < 3) {
			upgradeBanner.setVisibility(RelativeLayout.INVISIBLE);
		}
		// The counter is raised only after the banner check, so that check sees the number of
		// earlier launches, not including this one.
		MyMusicCloud.getInstance().setLongValue("LAUNCH_TIMES", MyMusicCloud.getInstance().getLongValueByKey("LAUNCH_TIMES") + 1);

		/* CRASH REPORT MODULE */
		CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");

		/* LAUNCH UPGRADE 2 */
		if (!MyMusicCloud.getInstance().isOfflineMode() && !user.isUnlimited()) {
			if ("GooglePlay".equals("SamsungApps")) {
				if (MyMusicCloud.getInstance().getLongValueByKey("LAUNCH_TIMES") == 2) {
					Intent intent = new Intent(this, UpgradeWithFreeAlbum.class);
					startActivity(intent);
				}
			}
		}
		
		// These receivers are field initializers, so they exist before onCreate runs. Each one
		// registered here is unregistered in onDestroy, and because they go through
		// LocalBroadcastManager they only hear broadcasts sent inside this app's process.
		LocalBroadcastManager.getInstance(this).registerReceiver(noFilesWereFound, new IntentFilter("com.pelratro.mmc.noFilesWereFound"));
		LocalBroadcastManager.getInstance(this).registerReceiver(updateStatus, new IntentFilter("com.pelratro.mmc.updateStatus"));
		LocalBroadcastManager.getInstance(this).registerReceiver(matchStarted, new IntentFilter("com.pelratro.mmc.matchStarted"));
		LocalBroadcastManager.getInstance(this).registerReceiver(matchFinished, new IntentFilter("com.pelratro.mmc.matchFinished"));
		LocalBroadcastManager.getInstance(this).registerReceiver(scanAndMatchCompleted, new IntentFilter("com.pelratro.mmc.scanAndMatchCompleted"));
		LocalBroadcastManager.getInstance(this).registerReceiver(uploadStarted, new IntentFilter("com.pelratro.mmc.uploadStarted"));
		LocalBroadcastManager.getInstance(this).registerReceiver(uploadFinished, new IntentFilter("com.pelratro.mmc.uploadFinished"));
		LocalBroadcastManager.getInstance(this).registerReceiver(matchedSuccessfully, new IntentFilter("com.pelratro.mmc.matchedSuccessfully"));
		LocalBroadcastManager.getInstance(this).registerReceiver(uploadedSuccessfully, new IntentFilter("com.pelratro.mmc.uploadedSuccessfully"));
		LocalBroadcastManager.getInstance(this).registerReceiver(hideMessages, new IntentFilter("com.pelratro.mmc.hideMessages"));
		LocalBroadcastManager.getInstance(this).registerReceiver(filesFound, new IntentFilter("com.pelratro.mmc.filesFound"));
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Tabs restored after the activity is recreated come back without getItem.
		if (fragment instanceof Tracks) {
			tracks = (Tracks) fragment;
		} else if (fragment instanceof Albums) {
			albums = (Albums) fragment;
		} else if (fragment instanceof Artists) {
			artists = (Artists) fragment;
		} else if (fragment instanceof Playlists) {
			playlists = (Playlists) fragment;
		} else if (fragment instanceof Store) {
			store = (Store) fragment;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(matchStarted);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(matchFinished);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(scanAndMatchCompleted);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateStatus);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadStarted);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadFinished);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(matchedSuccessfully);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadedSuccessfully);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(foundMediaThatMustBeUploaded);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(hideMessages);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(noFilesWereFound);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(filesFound);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		if (SongPlayer.getInstance().isPlaying()) {
			SongPlayer.getInstance().createOrUpdatePlayerNotification(false);
		}
	}
	
	 @Override
	    public void onPause() {
			super.onPause();
			LocalBroadcastManager.getInstance(this).unregisterReceiver(foundMediaThatMustBeUploaded);
		}
	    
	    @Override
	    public void onResume() {
	    	super.onResume();
	    	LocalBroadcastManager.getInstance(this).registerReceiver(foundMediaThatMustBeUploaded, new IntentFilter("com.pelratro.mmc.foundMediaThatMustBeUploaded"));
	    	
	    	// The TV activation screen shows at most once, because the config key is written
	    	// before it starts and showTvActivationPage is false on later resumes. A resume that
	    	// opens that screen does not start a file scan.
	    	if (showTvActivationPage()) {
	    		MyMusicCloud.getInstance().setConfigurationKey("tvActivated", "1");
	    		Intent intent = new Intent(Main.this, TVActivation.class);
				startActivity(intent);
	    	} else {
	    		FileScanner.getInstance().scan();
	    	}

	    	// The upload box is hidden only when showUploadOption is stored as exactly "0". A
	    	// missing key or any other value leaves it visible.
	    	if (MyMusicCloud.getInstance().getConfiguration("showUploadOption") != null) {
	    		if (MyMusicCloud.getInstance().getConfiguration("showUploadOption").equals("0")) {
			    	findViewById(R.id.uploadBox).setVisibility(View.GONE);
			    }
	    	}
	    }
	    
	    
		/**
		 * True when the app reports TV activation but the tvActivated config key has not yet been
		 * written.
		 */
		private boolean showTvActivationPage() {
		    return MyMusicCloud.getInstance().getTvActivated() && MyMusicCloud.getInstance().getConfiguration("tvActivated") == null;
        }
	    
	    @Override
		public void onBackPressed() {
			// slidingLayout comes from the base class. A first back press only collapses an
			// expanded panel, and only a back press with the panel not expanded stops the app's
			// tasks and leaves the activity.
			if (slidingLayout != null && slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
				slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
			} else {
				MyMusicCloud.getInstance().stopTasks();
				super.onBackPressed();
			}
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case R.id.account:
				startActivity(new Intent(this, Account.class));
				return true;
			case R.id.logout:
				new LogoutPopup(this).show();
				return true;
			case android.R.id.home:
				return true;
			case R.id.search:
				// The search screen opened depends on whether the store tab is the selected page.
				if (storeVisible) {
					startActivity(new Intent(this, StoreSearch.class));
				} else {
					startActivity(new Intent(this, MyMusicSearch.class));
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
			}
		}

		@Override
		public void notifyUI(boolean scanFinished) {
			super.notifyUI(scanFinished);
			tracks.setRefresh(true);
			tracks.notifyUI(scanFinished);
			albums.setRefresh(true);
			albums.notifyUI(scanFinished);
			artists.setRefresh(true);
			artists.notifyUI(scanFinished);
			playlists.setRefresh(true);
			playlists.notifyUI(scanFinished);
		}

		/**
		 * getCount is the number of titles, so positions run from 0 to 4. getItem returns the
		 * fields in that same order, so the titles and the switch must change together. A position
		 * outside the switch returns null.
		 */
		public class MenuAdapter extends FragmentPagerAdapter {
			private final String[] titles;

			public MenuAdapter(FragmentManager fm) {
				super(fm);
				titles = new String[] { 
						getResources().getString(R.string.tracks),
						getResources().getString(R.string.albums),
						getResources().getString(R.string.artists),
						getResources().getString(R.string.playlists),
						getResources().getString(R.string.music_store) };
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}

			@Override
			public int getCount() {
				return titles.length;
			}

			@Override
			public Fragment getItem(int position) {
				Fragment fragment = null;
				switch (position) {
				case 0:
					fragment = tracks;
					break;
				case 1:
					fragment = albums;
					break;
				case 2:
					fragment = artists;
					break;
				case 3:
					fragment = playlists;
					break;
				case 4:
					fragment = store;
					break;
				}
				return fragment;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
			}
		}


		/**
		 * Logs an analytics event and resumes the file scanner. It then stores showUploadOption as
		 * "0", so later resumes keep the upload box hidden.
		 */
		public void start(View view) {
			// Get tracker.
			Tracker t = MyMusicCloud.getInstance().getTracker();
			t.send(new HitBuilders.EventBuilder().setCategory("Registration").setAction("StartOldUserImport").setLabel("GooglePlay").build());
			FileScanner.getInstance().resume();
			MyMusicCloud.getInstance().setConfigurationKey("showUploadOption", "0");
	    	findViewById(R.id.uploadBox).setVisibility(View.GONE);
		}
		
		public void close(View view) {
			new CancelTrackImportPopup(this).show();
		}
		
		
		
		//************************ BROADCAST RECEIVERS ************************//

		
		private BroadcastReceiver matchStarted = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				if (!MyMusicCloud.getInstance().isUserHasContent()) {
					if (MyMusicCloud.getInstance().getConfiguration("resumeScanAndMatch") == null || MyMusicCloud.getInstance().getConfiguration("resumeScanAndMatch").equals("0")) {
						Intent dialogIntent = new Intent(Main.this, MusicFound.class);
						dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivity(dialogIntent);
					}
					MyMusicCloud.getInstance().setConfigurationKey("showUploadOption", "0");
					runOnUiThread(new Runnable() {
						public void run() {
							getSupportActionBar().setDisplayShowTitleEnabled(true);
							findViewById(R.id.uploadBox).setVisibility(View.GONE);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							getSupportActionBar().setDisplayShowTitleEnabled(true);
						}
					});
				}
			}
		};
		
		private BroadcastReceiver scanAndMatchCompleted = new BroadcastReceiver() {
			// This marks that the user has content and hides the title. A missing or empty count
			// is read as "0". The popup shows when the sum is above zero and the activity is not
			// finishing: for example, imported "3" and uploaded "" sum to 3, so the popup shows.
			// After that, user details are requested from the server.
			@Override
			public void onReceive(Context context, Intent intent) {
				runOnUiThread(new Runnable() {
					public void run() {
						MyMusicCloud.getInstance().setUserHasContent(true);
						getSupportActionBar().setDisplayShowTitleEnabled(false);
						
						String importedCount = MyMusicCloud.getInstance().getConfiguration("mediaImportedCount");
						if (importedCount == null || importedCount.equals("")) {
							importedCount = "0";
						}
						String uploadedCount = MyMusicCloud.getInstance().getConfiguration("mediaUploadedCount");
						if (uploadedCount == null || uploadedCount.equals("")) {
							uploadedCount = "0";
						}
						if (Integer.parseInt(importedCount) + Integer.parseInt(uploadedCount) > 0) {
							if (!isFinishing()) {
								ImportedSuccessfullyPopup popup = new ImportedSuccessfullyPopup(Main.this);
								popup.show();
							}
						}
						
						GetUserDetailsRequest request = new GetUserDetailsRequest();
						NetworkManager.getInstance().doRequest(request);
					}
				});
			}
		};

		private BroadcastReceiver updateStatus = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The extra is read before posting, and the final local lets the Runnable use it
				// as the action bar title.
				final String message = intent.getStringExtra("com.pelratro.mmc.message");
				runOnUiThread(new Runnable() {
					public void run() {
						getSupportActionBar().setDisplayShowTitleEnabled(true);
						getSupportActionBar().setTitle(message);
					}
				});
			}
		};

		/**
		 * A match and an upload both refresh all four list tabs with scanFinished false.
		 */
		private BroadcastReceiver matchedSuccessfully = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				runOnUiThread(new Runnable() {
					public void run() {
						notifyUI(false);
					}
				});
			}
		};

		private BroadcastReceiver uploadedSuccessfully = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				runOnUiThread(new Runnable() {
					public void run() {
						notifyUI(false);
					}
				});
			}
		};

		/**
		 * The title stays visible while an upload runs. uploadFinished, matchFinished and
		 * hideMessages each hide it again.
		 */
		private BroadcastReceiver uploadStarted = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				runOnUiThread(new Runnable() {
					public void run() {
						getSupportActionBar().setDisplayShowTitleEnabled(true);

					}
				});
			}
		};

		private BroadcastReceiver uploadFinished = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				runOnUiThread(new Runnable() {
					public void run() {
						getSupportActionBar().setDisplayShowTitleEnabled(false);

					}
				});
			}
		};
		
		
		private BroadcastReceiver matchFinished = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				runOnUiThread(new Runnable() {
					public void run() {
						getSupportActionBar().setDisplayShowTitleEnabled(false);

					}
				});
			}
		};
		
		private BroadcastReceiver hideMessages = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				runOnUiThread(new Runnable() {
					public void run() {
						getSupportActionBar().setDisplayShowTitleEnabled(false);

					}
				});
			}
		};
		
		private BroadcastReceiver filesFound = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The count defaults to 0 when the extra is absent. That sends a user with content
				// into the zero-files branch.
				final int total = intent.getIntExtra("com.pelratro.mmc.count", 0);
				runOnUiThread(new Runnable() {
					public void run() {
						// For a user with content, a positive count enables the start button and
						// shows the number of songs. A zero count hides the upload box, clears the
						// scan flags, sets currentStep to "2" and sends an ACTIVE status with 0.
						// For a user without content, the title and upload box are hidden.
						if (MyMusicCloud.getInstance().isUserHasContent()) {
							if (total > 0) {
								findViewById(R.id.start).setEnabled(true);
								((TextView) findViewById(R.id.scanningBoxDescription1)).setText(getResources().getString(R.string.add_from_this_device));
								((TextView) findViewById(R.id.scanningBoxDescription2)).setText(String.format(getResources().getString(R.string.number_of_songs), total));
								((TextView) findViewById(R.id.scanningBoxDescription2)).setVisibility(View.VISIBLE);
								((Button) findViewById(R.id.start)).setClickable(true);
							} else {
								findViewById(R.id.uploadBox).setVisibility(View.GONE);
								MyMusicCloud.getInstance().setConfigurationKey("showUploadOption", "0");
								/* Send request to set CurrentStep */
								MyMusicCloud.getInstance().setConfigurationKey("resumeScanAndMatch", "0");
								MyMusicCloud.getInstance().setConfigurationKey("scanAndMatch", "0");
								MyMusicCloud.getInstance().setConfigurationKey("currentStep", "2");
								CommonRequest request = new StatusRequest(StatusRequest.Status.ACTIVE, 0);
								NetworkManager.getInstance().doRequest(request);
							}
						} else {
							getSupportActionBar().setDisplayShowTitleEnabled(false);
							findViewById(R.id.uploadBox).setVisibility(View.GONE);
						}
					}
				});
			}
			
		};
		
		private BroadcastReceiver noFilesWereFound = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				runOnUiThread(new Runnable() {
					public void run() {
						// The store tab (position 4) is selected before NoMusicFound opens, so it
						// is the tab on screen when the user returns.
						pager.setCurrentItem(4);
						Intent intent = new Intent(Main.this, NoMusicFound.class);
						startActivity(intent);
					}
				});
			}
		};
		
		private BroadcastReceiver foundMediaThatMustBeUploaded = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				runOnUiThread(new Runnable() {
					public void run() {
						//Check if user is on a cellular network to display a warning dialog
						if (NetworkManager.getInstance().isCarrierNetwork(MyMusicCloud.getInstance())) {
							if (connectionTypePopup == null) {
								connectionTypePopup = new ConnectionTypePopup(Main.this);
								connectionTypePopup.show();
							} else {
								if (!connectionTypePopup.isShowing()) {
									connectionTypePopup.show();
								}
							}
						} else {
							//Start upload job immediately
							FileScanner.getInstance().upload(GenericDAO.getInstance().getAll(Audio.class, new MustUploadMedia(), true, false));
						}
					}
				});
			}
		};
		
}
