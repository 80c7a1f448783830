/*
 * Queues audio downloads with the Android system DownloadManager and keeps each download's outcome
 * in the stored Audio records. addMediasToDownloadQueue first checks that the system downloads
 * provider is enabled. If it is not, it posts a notification that opens that provider's settings
 * page and drops the list. Otherwise it runs downloadMedias on a new thread, which skips audio
 * that is already downloaded or not downloadable, clears stale requests, enqueues a request and
 * saves the returned enqueue id on the audio. One receiver, built on first use and registered
 * once, maps that id back to the audio on the main looper to mark it downloaded or to react to a
 * pause or failure. stopAllDownloads, resetOldDownloads and refreshDownloadStatuses act on the
 * same download rows outside that flow.
 */
package com.pelratro.mmc.player;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.pelratro.mmc.MediaManager;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.filesystem.FileUtils;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.EnqueueIdFilter;
import com.pelratro.mmc.persistence.filter.PendingDownloadFilter;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Media;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.util.NotificationBuilder;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.fragment.Main;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 
 * Class that manage download of media.
 * It adds/removes the item in a queue, that guarantee 
 * the execution in diferrents threads but sequential
 *
 *
 */
public class MediaDownloadManager {
	/**
	 * Broadcast Receiver that will receive the response of the download manager
	 */
	private BroadcastReceiver receiver;
	/**
	 * Only one instace of the Media Download Manager
	 */
	private static MediaDownloadManager instance;
	/**
	 * Flag to verify if the receiver is registered
	 */
	private boolean broadcastRegistered;
	
	/**
	 * Returns the one and only one instance of this class
	 */
	public static synchronized MediaDownloadManager getInstance() {
		// Built on first call; the method is synchronized on the class, so concurrent first calls
		// still share one instance.
		if (instance == null)
			instance = new MediaDownloadManager();
		return instance;
	}
	
	/**
	 * Only the getInstance class can create a instace
	 */
	private MediaDownloadManager() {
	}
	
	/**
	 * Adds a media on the queue
	 * @param media
	 */
	public void addMediaToDownloadQueue(Media media) {
		// Wraps the single media in a one-element list so it goes through the same provider check
		// and background thread as a batch.
		addMediasToDownloadQueue(Arrays.asList(new ListModel[] {media}));
	}
	
	/**
	 * Add one or more media to the queue 
	 * @param media the list of media to be added
	 */
	public synchronized void addMediasToDownloadQueue(List<ListModel> media) {
		final List<ListModel> synchronizedMedia = Collections.synchronizedList(media);
		// Stays 0, the default enabled state, when the package is unknown and the lookup throws,
		// so queuing then goes ahead.
		int state = 0;
		try {
			state = MyMusicCloud.getInstance().getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
		} catch (IllegalArgumentException e) {}
		// Any of the three disabled states blocks queuing: nothing is enqueued and the user gets a
		// notification that opens the provider's app details page.
		if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
			Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    intent.setData(Uri.parse("package:com.android.providers.downloads"));
		    // Request code 0 with FLAG_UPDATE_CURRENT means a later notification of this kind
		    // replaces the earlier pending intent's extras.
		    PendingIntent pIntent = PendingIntent.getActivity(MyMusicCloud.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationBuilder.sendNotification(Utils.getString(R.string.downloads), Utils.getString(R.string.download_manager_disabled), pIntent);
		} else {
			// Both this method and downloadMedias lock the instance, so a batch's thread waits
			// until earlier batches finish, and batches run one after another.
			new Thread() {
				public void run() {
					downloadMedias(synchronizedMedia);
				}
			}.start();
		}
	}
	
	/**
	 * Add one or more media to the queue 
	 * @param medias the list of media to be added
	 */
	@SuppressWarnings("deprecation")
	public synchronized void downloadMedias(List<ListModel> medias) {
		// Keeps the mobile-network toast to at most one per batch, however many items are queued.
		boolean messageDisplayed = false;
		for (int counter = 0, size = medias.size(); counter < size; counter ++) {
			final ListModel m = medias.get(counter);
			if (m == null)
				continue;

			// Reloads the stored Audio by the item's id, so the downloaded flag and enqueue id
			// checked below are the persisted ones.
			Audio audio = (Audio) GenericDAO.getInstance().getById(new Audio(m.getId()), true);
			
			if (audio == null || audio.isDownloaded() || !audio.isDownloadable())
				continue;
			
			// A nonzero enqueue id means an earlier request exists. Pending, failed or paused rows
			// are removed and queued again below. Any other status, such as running or successful,
			// keeps its request and skips the item. When the row is gone, the cursor is empty and
			// the item is queued again.
			if (audio.getEnqueueId() != 0) {
				Query query = new Query();
				query.setFilterById(audio.getEnqueueId());
				DownloadManager dm = (DownloadManager) MyMusicCloud.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
				Cursor cursor = dm.query(query);
				if (cursor != null) {
					if (cursor.moveToNext()) {
						int state = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
						if (state == DownloadManager.STATUS_PENDING || state == DownloadManager.STATUS_FAILED || state == DownloadManager.STATUS_PAUSED)
							dm.remove(audio.getEnqueueId());
						else {
							cursor.close();
							continue;
						}
					}
					cursor.close();
				}
			}
			
			if (!messageDisplayed) {
				// With the setting at "0", requests are limited to wifi (see the else branch
				// further down), so the toast warns when the device is on a carrier network.
				String uploadMethod = MyMusicCloud.getInstance().getConfiguration("uploadMethod");
				if(uploadMethod != null && uploadMethod.equals("0")){
					if (NetworkManager.getInstance().isCarrierNetwork(MyMusicCloud.getInstance())) {
						Utils.showToast(Utils.getString(R.string.download_no_wife_available));
						messageDisplayed = true;
					} 
				}
			}
			
			final DownloadManager dm = (DownloadManager) MyMusicCloud.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);

			// Created once and reused for every batch; it keeps no per-item state and reads the
			// enqueue id from each broadcast.
			if (receiver == null) {
				receiver = new BroadcastReceiver() {

					@SuppressWarnings("deprecation")
					@Override
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						final long enqueueId = 	intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
						
						// A failed download is announced as complete too: only a successful one marks its
						// audio downloaded, any other goes to the status check below.
						if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action) && getStatus(enqueueId) == DownloadManager.STATUS_SUCCESSFUL) {
							final GenericDAO genericDAO = GenericDAO.getInstance();
							// Finds the audio whose saved enqueue id matches, as stored after
							// enqueue; only the first match is marked downloaded.
							List<ListModel> audios = genericDAO.search(Audio.class, new EnqueueIdFilter(enqueueId), true);
							if (audios != null && !audios.isEmpty()) {
								Audio a = (Audio) audios.get(0);
								a.setDownloaded(true);
								GenericDAO.getInstance().save(a, false);
								
								Query query = new Query();
								// Status values are bit flags, so OR-ing them asks for every
								// unfinished row in one query.
								query.setFilterByStatus(  DownloadManager.STATUS_PAUSED |
							            DownloadManager.STATUS_PENDING |
							            DownloadManager.STATUS_RUNNING);
								DownloadManager dm = (DownloadManager) MyMusicCloud.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
								Cursor cursor = dm.query(query);
								
								// When no paused, pending or running download remains, the
								// download cache flag is set and a local broadcast tells listeners
								// that the set of downloaded media changed.
								if (cursor != null && cursor.getCount() == 0) {
									GenericDAO.getInstance().setClearDownloadCache(true);
									LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(new Intent("com.pelratro.mmc.downloadedOrDeleted"));
								}
									
								if (cursor != null)
									cursor.close();
								// Lets the play queue pick up the stored audio's new downloaded
								// flag.
								MediaManager.getInstance().updateElementOnQueue(a);
							}
						} else {
							Query query = new Query();
							query.setFilterById(enqueueId);
							DownloadManager dm = (DownloadManager) MyMusicCloud.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
							Cursor c = dm.query(query);
							// A download removed meanwhile is no longer listed.
							if (!c.moveToFirst()) {
								c.close();
								return;
							}
							
							int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
							int status = c.getInt(columnIndex);
							int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
							int reason = c.getInt(columnReason);

							// Example: a row paused with PAUSED_WAITING_TO_RETRY is removed, while
							// its audio keeps the old enqueue id. The next downloadMedias call
							// then finds no row for that id and queues the audio again. Other
							// statuses fall through with no action.
							switch (status) {
					        case DownloadManager.STATUS_PAUSED:
					            switch (reason) {
					            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
					            	PendingIntent noNetworkIntent = PendingIntent.getActivity(MyMusicCloud.getInstance(), 0, new Intent(MyMusicCloud.getInstance(), Main.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
									NotificationBuilder.sendNotification(Utils.getString(R.string.downloads), Utils.getString(R.string.download_no_network_available), noNetworkIntent);
					                break;
					            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
					            	PendingIntent noWifiIntent = PendingIntent.getActivity(MyMusicCloud.getInstance(), 0, new Intent(MyMusicCloud.getInstance(), Main.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
									NotificationBuilder.sendNotification(Utils.getString(R.string.downloads), Utils.getString(R.string.download_no_wife_available), noWifiIntent);					            	
					            	break;
					            case DownloadManager.PAUSED_UNKNOWN:
					            case DownloadManager.PAUSED_WAITING_TO_RETRY:
					            	dm.remove(enqueueId);
					                break;
					            }
					            break;
					        // The listed reasons remove the row and post an error notification.
					        // Insufficient space cancels every download through stopAllDownloads.
					        // A reason matching none of the cases, such as an HTTP status code,
					        // leaves the row in place.
					        case DownloadManager.STATUS_FAILED:
					            switch (reason) {
					            case DownloadManager.ERROR_HTTP_DATA_ERROR:
				                case DownloadManager.ERROR_CANNOT_RESUME:
				                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
				                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
				                case DownloadManager.ERROR_FILE_ERROR:
				                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
				                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
				                case DownloadManager.ERROR_UNKNOWN:
				                	dm.remove(enqueueId);
				                	PendingIntent errorIntent = PendingIntent.getActivity(MyMusicCloud.getInstance(), 0, new Intent(MyMusicCloud.getInstance(), Main.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
									NotificationBuilder.sendNotification(Utils.getString(R.string.downloads), Utils.getString(R.string.unexpected_error_trying_to_download_files), errorIntent);
				                    break;
				                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
					            	stopAllDownloads();
									PendingIntent noSpaceIntent = PendingIntent.getActivity(MyMusicCloud.getInstance(), 0, new Intent(MyMusicCloud.getInstance(), Main.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
									NotificationBuilder.sendNotification(Utils.getString(R.string.downloads), Utils.getString(R.string.not_enough_space_available), noSpaceIntent);					            	
				                    break;
					            }
					            break;
					        }
							c.close();
						}
					}
				};
			}
			
			// The flag keeps the receiver from being registered more than once. The main-looper
			// handler makes onReceive, with its database and queue updates, run on the main
			// thread.
			if (!isBroadcastRegistered()) {
				setBroadcastRegistered(true);
				MyMusicCloud.getInstance().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), null, new Handler(MyMusicCloud.getInstance().getMainLooper()));
			}
			
			String jsessionId = NetworkManager.getInstance().getJSessionId();
			
			// Without a session id the request URL can't be built, so the audio stays undownloaded
			// until a later call.
			if (jsessionId == null)
				continue;
			
			String url = "http://www.streaming.example/TMusic/rest/downloadController/redirectToCdnDownload"
					.concat("/").concat(audio.getId())
					.concat("/?").concat("jsessionId").concat("=").concat(jsessionId);
			
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			String downloadMethod = MyMusicCloud.getInstance().getConfiguration("uploadMethod");
			// A null setting or "1" allows wifi and mobile; any other value limits the request to
			// wifi. The download manager then pauses the request on mobile, and the receiver
			// reports that pause.
			if(downloadMethod == null || downloadMethod.equals("1"))
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			else
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

			
			request.setTitle(audio.getName());
			request.setDescription(audio.getAlbum().getName());
			// The request is hidden from the system Downloads app, while its progress notification
			// stays visible from API 11 on.
			request.setVisibleInDownloadsUi(false);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			
			String uri = FileUtils.getMediaUri(audio, false);
			// Skipping here leaves no new request, even when an old row for this audio was removed
			// above.
			if (uri == null)
				continue;
			
			// getMediaUri returns a plain path, so the file scheme is added for the download
			// destination.
			request.setDestinationUri(Uri.parse("file://".concat(uri)));

			// The saved enqueue id is what the receiver and refreshDownloadStatuses use to find
			// this audio again.
			audio.setEnqueueId(dm.enqueue(request));
			GenericDAO.getInstance().save(audio, false);
		}
	}


	
	/**
	 * Removes every failed, paused, pending or running row the query returns. The audio records
	 * keep their enqueue ids, so a later downloadMedias finds no row and queues them again.
	 */
	public void stopAllDownloads() {
		Query query = new Query();
		query.setFilterByStatus(  DownloadManager.STATUS_FAILED |
	            DownloadManager.STATUS_PAUSED |
	            DownloadManager.STATUS_PENDING |
	            DownloadManager.STATUS_RUNNING);
		DownloadManager dm = (DownloadManager) MyMusicCloud.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cursor = dm.query(query);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
				dm.remove(id);
			}
			cursor.close();
		}
	}
	
	/**
	 * Removes failed, paused and pending rows (running ones are left alone) whose last change is
	 * at least one day old. Example: a paused row changed 25 hours ago is removed, while one
	 * changed 23 hours ago stays.
	 */
	public void resetOldDownloads() {
		Query query = new Query();
		query.setFilterByStatus(DownloadManager.STATUS_FAILED |
	            DownloadManager.STATUS_PAUSED |
	            DownloadManager.STATUS_PENDING);
		DownloadManager dm = (DownloadManager) MyMusicCloud.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cursor = dm.query(query);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				long lastModified = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
				long now = System.currentTimeMillis();
				if ((now - lastModified) >= DateUtils.DAY_IN_MILLIS) {
					long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
					dm.remove(id);
				}
			}
			cursor.close();
		}
	}
	
	public void refreshDownloadStatuses() {
		// PendingDownloadFilter selects the audio to check; each one's row is read by its enqueue
		// id.
		List<Audio> audios = (List<Audio>) (List<?>) GenericDAO.getInstance().search(Audio.class, new PendingDownloadFilter(), true);
		boolean audioHasBeenUpdated = false;
		for (Audio audio : audios) {
			Query query = new Query();
			query.setFilterById(audio.getEnqueueId());
			DownloadManager dm = (DownloadManager) MyMusicCloud.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
			Cursor cursor = dm.query(query);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					int state = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					// Only a successful row changes the record. Any other status, or a missing
					// row, leaves the audio as it was.
					if (state == DownloadManager.STATUS_SUCCESSFUL) {
						audio.setDownloaded(true);
						GenericDAO.getInstance().save(audio, false);
						audioHasBeenUpdated = true;
					}
				}
				cursor.close();
			}
		}
		// The cache flag is set once at the end, however many audio records were updated.
		if (audioHasBeenUpdated)
			GenericDAO.getInstance().setClearDownloadCache(true);
	}

	/**
	 * The status of a download, 0 when the download manager no longer lists it
	 */
	private int getStatus(long enqueueId) {
		Query query = new Query();
		query.setFilterById(enqueueId);
		DownloadManager dm = (DownloadManager) MyMusicCloud.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cursor = dm.query(query);
		// Also stays 0 when the query yields no cursor.
		int status = 0;
		if (cursor != null) {
			if (cursor.moveToFirst())
				status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			cursor.close();
		}
		return status;
	}

	public boolean isBroadcastRegistered() {
		return broadcastRegistered;
	}

	/**
	 * Public, so other code can clear the flag and the next batch will register the receiver
	 * again.
	 */
	public void setBroadcastRegistered(boolean broadcastRegistered) {
		this.broadcastRegistered = broadcastRegistered;
	}
}
