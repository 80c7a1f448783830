/*
 * Handles registration, login and library sync against the server. Each step is a blocking
 * NetworkManager request whose outcome is read back from MyMusicCloud's sync status and error
 * strings. register sends the registration and, on success, goes on to login. login checks or
 * re-creates the session, then on success runs syncLibrary, uploads pending plays, fetches user
 * details and purchase options, and sends analytics events. sync runs the library and play sync
 * outside login, optionally on a new thread. syncLibrary pulls the queue, library, playlists,
 * dynamic playlists and art in a fixed order, sending a local broadcast after each stage.
 */
package com.pelratro.mmc.synchronize;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.parser.vo.EntityPagingIn;
import com.pelratro.mmc.parser.vo.PageResult;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.PlaysFilter;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Media;
import com.pelratro.mmc.persistence.model.Queue;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.player.MediaDownloadManager;
import com.pelratro.mmc.synchronize.request.json.GetAdditionalSyncInfoRequest;
import com.pelratro.mmc.synchronize.request.json.GetPurchaseOptionsRequest;
import com.pelratro.mmc.synchronize.request.json.GetUserDetailsRequest;
import com.pelratro.mmc.synchronize.request.json.LoginRequest;
import com.pelratro.mmc.synchronize.request.json.PaginatedSyncPlaylistsRequest;
import com.pelratro.mmc.synchronize.request.json.PaginatedSyncQueueRequest;
import com.pelratro.mmc.synchronize.request.json.PaginatedSyncRequest;
import com.pelratro.mmc.synchronize.request.json.PlaysRequest;
import com.pelratro.mmc.synchronize.request.json.RegisterRequest;
import com.pelratro.mmc.synchronize.request.json.SyncDynamicPlaylistsRequest;
import com.pelratro.mmc.synchronize.request.json.SyncUserArt;
import com.pelratro.mmc.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Single shared instance reached through getInstance; the fields below persist across calls on
 * that instance.
 */
public class Synchronize {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static Synchronize instance;
    /**
     * Built only when login gets FAILED for a non-Facebook user and the app holds no Google
     * client; it is a field so the anonymous connection callbacks can reach it.
     */
    private GoogleApiClient apiClient;

    /**
     * Set at the start of syncLibrary and cleared once dynamic playlists are synced, before the
     * art request; isSyncingLibrary reads it.
     */
    private boolean syncingLibrary;

	/**
	 * Set when the session check in login returns a status other than SESSION_INVALID, so the
	 * success branch skips a second GetUserDetailsRequest.
	 */
	private boolean userDetailsCalled;

	public static Synchronize getInstance() {
		if (instance == null) {
			instance = new Synchronize();
		}

		return instance;
	}

	/**
	 * Private so that getInstance is the only way to obtain an object.
	 */
	private Synchronize() {
		;
	}

	/**
	 * Builds the request from MyMusicCloud's logged user, not from the parameter; the parameter is
	 * only handed to login after a SUCCESS status. Example: status SUCCESS returns login(user)'s
	 * result, while NO_RECEPTION returns false with the network error message.
	 */
	public boolean register(User user) {
        RegisterRequest registerRequest = new RegisterRequest(MyMusicCloud.getInstance().getLoggedUser());
        NetworkManager.getInstance().doRequestAndWait(registerRequest);

        String status = MyMusicCloud.getInstance().getSyncStatus();
        String error = MyMusicCloud.getInstance().getSyncError();

        // The status is checked first; the error string is only examined when the status is
        // neither NO_RECEPTION nor SUCCESS.
        if (status.equals("NO_RECEPTION")) {
            MyMusicCloud.getInstance().setLoginMessage(Utils.getString(R.string.network_error_message));
            return false;
        } else if (status.equals("SUCCESS")) {
			return login(user);
        } else if (error != null && error.equals("USER_ALREADY_TAKEN")) {
            Tracker t = MyMusicCloud.getInstance().getTracker();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Registration")
                    .setAction("MMCJoinErr")
                    .setLabel("GooglePlay")
                    .build());

            MyMusicCloud.getInstance().setLoginMessage(Utils.getString(R.string.username_already_registered_message));
            return false;
        } else if (error != null && error.equals("GENERAL_ERROR")) {
        	Tracker t = MyMusicCloud.getInstance().getTracker();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Registration")
                    .setAction("MMCJoinErr")
                    .setLabel("GooglePlay")
                    .build());

            MyMusicCloud.getInstance().setLoginMessage(Utils.getString(R.string.error_on_registration_process_message));
            return false;
		} else {
			// Any other status and error combination returns false without calling
			// setLoginMessage.
			return false;
		}
	}

	/**
	 * Returns true when the user may continue into the app: after a successful server login, or
	 * offline for a user who was already authenticated. Otherwise it returns false and usually
	 * sets a login message for the UI to show.
	 */
	public boolean login(User user) {
		try {
			// Captured before any request because the FAILED branch clears the flag, and later
			// checks need the value the user had on entry.
			boolean authenticated = user.isAuthenticated();

			// Cleared on every call so a previous login's session check cannot suppress the user
			// details request.
			userDetailsCalled = false;

			// Reset old downloads
			MediaDownloadManager.getInstance().resetOldDownloads();
			MediaDownloadManager.getInstance().refreshDownloadStatuses();

			String status = null;
			// With a stored session id, a details request tests the session first. Only
			// SESSION_INVALID triggers a full LoginRequest. Any other non-null status counts as
			// the details already being fetched, and a null status falls through to the end of the
			// method.
			if (NetworkManager.getInstance().getJSessionId() != null) {
				GetUserDetailsRequest getUserDetailsRequest = new GetUserDetailsRequest();
        		NetworkManager.getInstance().doRequestAndWait(getUserDetailsRequest);
        		status = MyMusicCloud.getInstance().getSyncStatus();
                if (status != null) {
                    if (status.equals("SESSION_INVALID")) {
                        LoginRequest loginRequest = new LoginRequest(MyMusicCloud.getInstance().getLoggedUser());
                        NetworkManager.getInstance().doRequestAndWait(loginRequest);
                        status = MyMusicCloud.getInstance().getSyncStatus();
                    } else {
                    	userDetailsCalled = true;
                    }
                }
			} else {
				LoginRequest loginRequest = new LoginRequest(MyMusicCloud.getInstance().getLoggedUser());
				NetworkManager.getInstance().doRequestAndWait(loginRequest);
				status = MyMusicCloud.getInstance().getSyncStatus();
			}


			String actionName;
			if (status != null) {
				if (status.equals("NO_RECEPTION")) {
					// Offline but previously authenticated: the user continues with local data,
					// and the queue broadcast lets listeners refresh from what is stored locally.
					if (authenticated) {
						Utils.showToast(MyMusicCloud.getInstance().getString(R.string.no_reception_message));
						Intent broadcastPaginatedSyncQueue = new Intent("com.pelratro.mmc.paginatedSyncQueue");
                        LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(broadcastPaginatedSyncQueue);
						return true;
					} else {
						MyMusicCloud.getInstance().setLoginMessage(Utils.getString(R.string.network_error_message));
						return false;
					}
				} else if (status.equals("INVALID_DEVICE_ID")) {
					MyMusicCloud.getInstance().setLoginMessage(Utils.getString(R.string.need_to_deauthorize_message));
					return false;
				} else if (status.equals("FAILED")) {
					if(Utils.isFacebookUser()) {
						actionName = "FacebookLoginErr";
						MyMusicCloud.getInstance().setLoginMessage(Utils.getString(R.string.facebook_account_deauthorized_message));
			    		LoginManager.getInstance().logOut();
					} else {
						actionName = "GoogleLoginErr";
						MyMusicCloud.getInstance().setLoginMessage(Utils.getString(R.string.google_account_deauthorized_message));
						// The latch holds this thread until Google sign-out finishes. An existing
						// client is disconnected and the latch released at once. A new client
						// releases it from onConnected (only if connected), onConnectionSuspended
						// or onConnectionFailed.
						final CountDownLatch countdown = new CountDownLatch(1);
						GoogleApiClient client = MyMusicCloud.getInstance().getClient();
                        if (client != null) {
                            if (client.isConnected()) {
                                client.disconnect();
                            }
                            countdown.countDown();
                        } else {
                            apiClient = new GoogleApiClient.Builder(MyMusicCloud.getInstance(), new GoogleApiClient.ConnectionCallbacks() {

                                @Override
								public void onConnectionSuspended(int cause) {
									countdown.countDown();
								}

								@Override
								public void onConnected(Bundle bundle) {
									if(apiClient.isConnected()) {
										// Clearing the default account before disconnecting makes
										// the next Google sign-in ask for an account again.
										Plus.AccountApi.clearDefaultAccount(apiClient);
										apiClient.disconnect();
										countdown.countDown();
									}
								}
                            }, new GoogleApiClient.OnConnectionFailedListener() {

                                @Override
                                public void onConnectionFailed(ConnectionResult connectionResult) {
                                    countdown.countDown();
                                }
                            }).addApi(Plus.API).build();

                            apiClient.connect();
                        }

                        // Blocks the calling thread until one of the paths above counts the latch
                        // down; an interruption is caught by the outer handler and login returns
                        // false.
                        countdown.await();
					}
		    		user.setFacebookToken(null);
		    		user.setGoogleToken(null);
		    		user.setAuthenticated(false);

		    		Tracker t = MyMusicCloud.getInstance().getTracker();
		            t.send(new HitBuilders.EventBuilder()
		                    .setCategory("Registration")
		                    .setAction(actionName)
		                    .setLabel("GooglePlay")
		                    .build());
		            return false;
				} else if (status.equals("REGISTER_TO_APPLICATION_FIRST")) {
					Tracker t = MyMusicCloud.getInstance().getTracker();
		            t.send(new HitBuilders.EventBuilder()
		                    .setCategory("Registration")
		                    .setAction("MMCLoginErr")
		                    .setLabel("GooglePlay")
		                    .build());

					MyMusicCloud.getInstance().setLoginMessage(Utils.getString(R.string.login_failed_message));
		    		// Checks the authenticated flag of MyMusicCloud's logged user rather than the
		    		// parameter; if set, the password is marked as changed.
		    		if (MyMusicCloud.getInstance().getLoggedUser().isAuthenticated()) {
			    		MyMusicCloud.getInstance().setPasswordChanged(true);
			    	}

					return false;
				} else if (status.equals("SUCCESS") || status.equals("OK")) {
					syncLibrary();

					// Download the queued medias
					String downloadQueue = MyMusicCloud.getInstance().getConfiguration("downloadQ");
					// A downloadQ configuration value of exactly "1" enqueues every audio of the
					// current queue for download; a null or any other value skips this.
					if (downloadQueue != null && downloadQueue.equals("1")) {
						Queue queue = MyMusicCloud.getInstance().getQueue();
						MediaDownloadManager.getInstance().addMediasToDownloadQueue(queue.getAudios());
					}

					// The audios matched by PlaysFilter go to syncPlays, which zeroes their counts
					// only if the upload succeeds.
					List <ListModel> audios = GenericDAO.getInstance().search(Audio.class, new PlaysFilter(), true);
					syncPlays(audios);
					// Set password changed to false
					MyMusicCloud.getInstance().setPasswordChanged(false);

					// An already authenticated user is no longer on the first login
					if (authenticated) {
						user.setFirstLogin(false);
					}

					// Skipped when the session check earlier already fetched the details.
					if(!userDetailsCalled) {
						GetUserDetailsRequest getUserDetailsRequest = new GetUserDetailsRequest();
	            		NetworkManager.getInstance().doRequestAndWait(getUserDetailsRequest);
					}

					GetPurchaseOptionsRequest getPurchaseOptionsRequest = new GetPurchaseOptionsRequest();
            		NetworkManager.getInstance().doRequestAndWait(getPurchaseOptionsRequest);

		    		Tracker t = MyMusicCloud.getInstance().getTracker();
		    		// Only one success action is sent, chosen in this order: registration flow,
		    		// then Facebook user, then Google user, else a plain account login.
		    		if (MyMusicCloud.getInstance().isRegistrationProcess()) {
			            t.send(new HitBuilders.EventBuilder()
			                    .setCategory("Registration")
			                    .setAction("MMCJoinSuccess")
			                    .setLabel("GooglePlay")
			                    .build());
		    		} else if (Utils.isFacebookUser()) {
			            t.send(new HitBuilders.EventBuilder()
			                    .setCategory("Registration")
			                    .setAction("FacebookLoginSuccess")
			                    .setLabel("GooglePlay")
			                    .build());
		    		} else if (Utils.isGoogleUser()) {
			            t.send(new HitBuilders.EventBuilder()
			                    .setCategory("Registration")
			                    .setAction("GoogleLoginSuccess")
			                    .setLabel("GooglePlay")
			                    .build());
		    		} else {
			            t.send(new HitBuilders.EventBuilder()
			                    .setCategory("Registration")
			                    .setAction("MMCLoginSuccess")
			                    .setLabel("GooglePlay")
			                    .build());
		    		}

		    		MyMusicCloud.getInstance().reportUserToIntercom();

					return true;
				} else if (status.equals("ERROR")){
					MyMusicCloud.getInstance().setLoginMessage(Utils.getString(R.string.unexpected_error_restart_message));
					return false;
				}
			}

			// Reached with a null status or one not matched above. The result is the user's
			// current authenticated flag, so a previously authenticated user can still continue
			// even though the unexpected error message is set.
			if (authenticated) {
				user.setFirstLogin(false);
			}

			MyMusicCloud.getInstance().setLoginMessage(Utils.getString(R.string.unexpected_error_message));
			return user.isAuthenticated();
		} catch (Exception e) {
			// Any exception, including an interrupted latch wait, is logged and login returns
			// false.
			Utils.handleException("Synchronize.login", e);
		}

		return false;
	}

	/**
	 * A null or empty list sends no request. Each element is cast to Media, so the list must
	 * contain Media instances.
	 */
	public void syncPlays(List <ListModel> media) {
		try {
			if (media != null && !media.isEmpty()) {
				PlaysRequest playsRequest = new PlaysRequest(media);
		    	NetworkManager.getInstance().doRequestAndWait(playsRequest);

		    	// Reset the local plays once sent; a failed request keeps them for the next sync
		    	if (!"SUCCESS".equals(MyMusicCloud.getInstance().getSyncStatus())) {
		    		return;
		    	}
		    	// Each sent entry is saved with zero plays, and then the plays held by
		    	// MyMusicCloud are set to null.
		    	for (int i = 0; i < media.size(); i++) {
		    		Media m = (Media)media.get(i);
		    		m.setPlays(0);
		    		GenericDAO.getInstance().save(m, false);
		    	}

		    	MyMusicCloud.getInstance().setPlays(null);
			}
		} catch (Exception e) {
			Utils.handleException("Synchronize.syncPlays", e);
		}
	}

	/**
	 * Synchronizes the library and the plays
	 */
	public void sync() {
		// Runs on the calling thread; with a null list syncPlays sends nothing, so only the
		// library, user details and download queue are handled.
		sync(null, false);
	}

	/**
	 * Synchronizes the library and the plays
	 * @param mediaList medias whose plays are sent
	 */
	public void sync(final List <ListModel> mediaList, boolean async) {
		// With async set, each call starts its own thread and returns at once; the caller gets no
		// result or completion signal.
		if (async) {
			new Thread() {
				@Override
				public void run() {
					sync(mediaList);
				}
			}.start();
		} else {
			sync(mediaList);
		}
	}

	/**
	 * The library is synced first, then plays are sent, details are refreshed, and the queue is
	 * enqueued for download when downloadQ is "1", as in login's success branch.
	 */
	private void sync(List <ListModel> mediaList) {
		syncLibrary();
    	syncPlays(mediaList);

    	GetUserDetailsRequest getUserDetailsRequest = new GetUserDetailsRequest();
		NetworkManager.getInstance().doRequestAndWait(getUserDetailsRequest);

    	String downloadQueue = MyMusicCloud.getInstance().getConfiguration("downloadQ");
		if (downloadQueue != null && downloadQueue.equals("1")) {
			Queue queue = MyMusicCloud.getInstance().getQueue();
			MediaDownloadManager.getInstance().addMediasToDownloadQueue(queue.getAudios());
		}
	}

	/**
	 * Synchronized on the instance, so a login and a background sync on different threads run
	 * their library syncs one after the other.
	 */
	private synchronized void syncLibrary() {
		syncingLibrary = true;

		GetAdditionalSyncInfoRequest getAdditionalSyncInfoRequest = new GetAdditionalSyncInfoRequest();
		NetworkManager.getInstance().doRequestAndWait(getAdditionalSyncInfoRequest);
		Intent broadcastAdditionalInfo = new Intent("com.pelratro.mmc.getAdditionalInfo");
        LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(broadcastAdditionalInfo);

        // Without a queue, or with a zero timestamp, the request carries date 0, an empty id list
        // and position 0.
        long queueDate = 0;
        int currentPosition = 0;
		List <String> audioList = new ArrayList <String> ();
		Queue queue = MyMusicCloud.getInstance().getQueue();

    	if (queue != null) {
    		if (queue.getTimestamp() != 0) {
    			if (queue.getAudios() != null) {
    				for (ListModel audio : queue.getAudios()) {
	    				audioList.add(audio.getId());
	    			}
    			}

    			// The date is the server timestamp plus the stored difference, and the position is
    			// sent one higher: a local position of 4 is sent as 5.
    			queueDate = queue.getTimestampServer() + queue.getTimestampDifference();
    			currentPosition = queue.getCurrentPosition() + 1;
    		}
    	}

		// Only the first queue page of 150 items is requested; no loop follows for later pages.
		EntityPagingIn pagingIn = new EntityPagingIn();
        pagingIn.setPageNumber(1);
        pagingIn.setPageSize(150);
        pagingIn.setCountTotalResult(true);

		PaginatedSyncQueueRequest paginatedSyncQueueRequest = new PaginatedSyncQueueRequest(queueDate, null, audioList, currentPosition, pagingIn);
		NetworkManager.getInstance().doRequestAndWait(paginatedSyncQueueRequest);
		Intent broadcastPaginatedSyncQueue = new Intent("com.pelratro.mmc.paginatedSyncQueue");
        LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(broadcastPaginatedSyncQueue);

		// Pages are requested until the summed page sizes equal the server's total. The -1 start
		// forces at least one request. Example: a total of 1200 gives pages of 500, 500 and 200,
		// with counts 500, 1000 and 1200, so the loop stops after the third.
		int pageSize = 500;

		int pagingCount = 0;
		int pagingTotal = -1;
		PageResult result = null;

        int pageNumber = 1;

	    // The date stored by the last sync is sent with every page, together with the previous
	    // page's paging date (null for the first page).
	    Long pagingDate = MyMusicCloud.getInstance().getLongValueByKey("PAGINATED_SYNC_PAGING_DATE");
		while (pagingCount != pagingTotal) {
			pagingIn = new EntityPagingIn();
            pagingIn.setPageNumber(pageNumber);
            pagingIn.setPageSize(pageSize);
            pagingIn.setCountTotalResult(true);
            PaginatedSyncRequest paginatedReq = new PaginatedSyncRequest(pagingDate, result != null ? result.getPagingDate() : null, pagingIn);
    		NetworkManager.getInstance().doRequestAndWait(paginatedReq);

    		result = paginatedReq.getPageResult();

    		// A missing page result, for example after a failed request, ends the loop early
    		// without touching the stored date.
    		if (result == null) {
    			break;
    		}

    		// Any non-empty page sets the size and downloadable cache-clear flags on GenericDAO.
    		if (result.getPageSize() > 0) {
    			GenericDAO.getInstance().setClearSizeCache(true);
    			GenericDAO.getInstance().setClearDownloadableCache(true);
    		}

    		pagingCount += result.getPageSize();
    		pagingTotal = result.getTotalItemsCount();

    		// Stored after each page, so a later sync starts from the last received page's sync
    		// date even if this loop ends early.
    		MyMusicCloud.getInstance().setLongValue("PAGINATED_SYNC_PAGING_DATE", result.getSyncDate());
    		Intent broadcastPaginatedSync = new Intent("com.pelratro.mmc.paginatedSync");
            LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(broadcastPaginatedSync);

    		pageNumber++;
		}

		// The playlists loop repeats the library paging with its own stored date key and
		// broadcast, and without the cache flags.
		pagingCount = 0;
		pagingTotal = -1;
		result = null;

		pageNumber = 1;
		pagingDate = MyMusicCloud.getInstance().getLongValueByKey("PAGINATED_SYNC_PLAYLISTS_PAGING_DATE");

		while (pagingCount != pagingTotal) {
			pagingIn = new EntityPagingIn();
			pagingIn.setPageNumber(pageNumber);
            pagingIn.setPageSize(pageSize);
            pagingIn.setCountTotalResult(true);

			PaginatedSyncPlaylistsRequest paginatedSyncPlaylistsReq = new PaginatedSyncPlaylistsRequest(pagingDate, result != null ? result.getPagingDate() : null, pagingIn);
			NetworkManager.getInstance().doRequestAndWait(paginatedSyncPlaylistsReq);

			result = paginatedSyncPlaylistsReq.getPageResult();

			if (result == null) {
				break;
			}

			pagingCount += result.getPageSize();
			pagingTotal = result.getTotalItemsCount();

			MyMusicCloud.getInstance().setLongValue("PAGINATED_SYNC_PLAYLISTS_PAGING_DATE", result.getSyncDate());
			Intent broadcastPaginatedSyncPlaylists = new Intent("com.pelratro.mmc.paginatedSyncPlaylists");
            LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(broadcastPaginatedSyncPlaylists);

			pageNumber++;
		}

		// Dynamic playlists come in one unpaged request, followed by their own broadcast.
		SyncDynamicPlaylistsRequest syncDynamicPlaylistsRequest = new SyncDynamicPlaylistsRequest();
		NetworkManager.getInstance().doRequestAndWait(syncDynamicPlaylistsRequest);
		Intent broadcastSyncDynamicPlaylists = new Intent("com.pelratro.mmc.syncDynamicPlaylists");
        LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(broadcastSyncDynamicPlaylists);

        // Cleared before the art request, so isSyncingLibrary already returns false while user art
        // is still being fetched.
        syncingLibrary = false;

        pagingDate = MyMusicCloud.getInstance().getLongValueByKey("SYNC_ART_PAGING_DATE");

    	// Art is requested from the last stored art date; its stored date key is not set here.
    	NetworkManager.getInstance().doRequestAndWait(new SyncUserArt(pagingDate));
	}

	/**
	 * True only between the start of syncLibrary and the end of its dynamic playlist stage.
	 */
	public boolean isSyncingLibrary() {
		return syncingLibrary;
	}
}
