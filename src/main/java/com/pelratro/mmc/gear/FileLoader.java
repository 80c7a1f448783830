/*
 * Starts a DownloadManager download of a missing audio file and reports the outcome to a
 * FileLoaderListener. doInBackground reports at once, from the background thread, when the file
 * exists, the audio is not downloadable, or the app is offline. Otherwise it enqueues a download
 * and registers a completion receiver. The receiver matches the download id against the media's
 * enqueue id, marks the stored Audio downloaded, and reports on the main thread. The media must be
 * an Audio, because it is cast without a check.
 */
package com.pelratro.mmc.gear;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.pelratro.mmc.MediaManager;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.filesystem.FileUtils;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.EnqueueIdFilter;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Media;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.util.Utils;

import java.util.List;

public class FileLoader extends AsyncTask<Void, Void, Void> {

	private Media media;
	private BroadcastReceiver receiver;
	private String callbackId;
	private FileLoaderListener listener;
	private String path;
	
	public FileLoader(String callbackId, Media media, String path, FileLoaderListener listener) {
		this.callbackId = callbackId;
		this.media = media;
		this.path = path;
		this.listener = listener;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		// Verify if the file exists.
		if (!FileUtils.isFileExist(media)) {
			
			Audio audio = (Audio) media;
			if (audio != null) {
				
				// Verify if the audio can be downloaded
				if (audio.isDownloadable()) {
	
					publishProgress();
					
					// With the value "0" on a carrier network the user gets a warning, but the
					// download still goes ahead.
					String connectionType = MyMusicCloud.getInstance().getConfiguration("uploadMethod");
					if (connectionType != null && connectionType.equals("0")) {
						if (NetworkManager.getInstance().isCarrierNetwork(MyMusicCloud.getInstance())) {
							Utils.showToast(Utils.getString(R.string.download_no_wife_available));
						}
					}
	
					if (!MyMusicCloud.getInstance().isOfflineMode()) {
		
						final DownloadManager dm = (DownloadManager) MyMusicCloud.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
						
						// A nonzero enqueue id marks an earlier download for this audio, which is
						// cancelled before the new one is enqueued.
						if (audio.getEnqueueId() != 0L) {
							dm.remove(audio.getEnqueueId());
						}
		
						if (receiver == null) {
							receiver = new BroadcastReceiver() {
								
								@Override
								public void onReceive(Context context, Intent intent) {
									long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
									// Completion broadcasts arrive for every download on the
									// device, so those whose id differs from the media's current
									// enqueue id are ignored. The receiver unregisters itself once
									// its own download completes.
									if (downloadId != media.getEnqueueId()) {
										return;
									}
									MyMusicCloud.getInstance().unregisterReceiver(this);
									DownloadManager.Query query = new DownloadManager.Query();
									query.setFilterById(downloadId);
									
									Cursor c = dm.query(query);
									if (c != null) {
										if (c.moveToFirst()) {
											int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
											int status = c.getInt(columnIndex);
											if (status == DownloadManager.STATUS_SUCCESSFUL) {
												
												// The persisted Audio is found by enqueue id and
												// marked downloaded, so the flag is saved on the
												// database record.
												List<ListModel> audios = GenericDAO.getInstance().search(Audio.class, new EnqueueIdFilter(downloadId), true);
												if (audios != null && !audios.isEmpty()) {
													Audio a = (Audio) audios.get(0);
													a.setDownloaded(true);
													GenericDAO.getInstance().save(a, false);
													
													// Look for downloads that are still pending, running or paused.
													DownloadManager.Query pendingQuery = new DownloadManager.Query();
													pendingQuery.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
													final DownloadManager downloadManager = (DownloadManager) MyMusicCloud.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
													Cursor cursor = downloadManager.query(pendingQuery);
													// Zero rows means no download is pending, running or
													// paused. After the last download of a batch, the
													// cache flag is set and the local
													// downloaded-or-deleted broadcast is sent.
													if ((cursor != null) && (cursor.getCount() == 0)) {
														GenericDAO.getInstance().setClearDownloadCache(true);
														LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(new Intent("com.pelratro.mmc.downloadedOrDeleted"));
													}
													if (cursor != null) {
														cursor.close();
													}
													
													MediaManager.getInstance().updateElementOnQueue(a);
												
													if (listener != null) {
														listener.finished(callbackId, media, path, false, true);
													}
												}
											} else {
												// Check the reason int
												c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
												
												// Any status other than successful reports an error
												// with a null path.
												if (listener != null) {
													listener.finished(callbackId, media, null, true, true);
												}
											}
										}
										c.close();
									}
								}
							};
						}
		
						if (audio != null) {
							// Without a session id no download starts and the listener is not
							// called.
							if (NetworkManager.getInstance().getJSessionId() != null) {
								try {
									// unregisterReceiver throws IllegalArgumentException when the
									// receiver is not registered, and that is ignored here.
									// Unregistering first keeps a repeated run from registering it
									// twice.
									MyMusicCloud.getInstance().unregisterReceiver(receiver);
								} catch (IllegalArgumentException iae) {
									
								}
								// The Handler on the main looper makes onReceive run on the main
								// thread.
								MyMusicCloud.getInstance().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), null, new Handler(MyMusicCloud.getInstance().getMainLooper()));
								String url = "http://www.service.example/TMusic/rest/downloadController/redirectToCdnDownload".concat("/").concat(audio.getId()).concat("/?").concat("jsessionId").concat("=").concat(NetworkManager.getInstance().getJSessionId());
								DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
								String uploadMethod = MyMusicCloud.getInstance().getConfiguration("uploadMethod");
								// Any configured value other than "1" restricts the download to
								// Wi-Fi; "1" or no value also allows mobile. For example, "0"
								// gives Wi-Fi only.
								if (uploadMethod != null && !uploadMethod.equals("1")) {
									request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
								} else {
									request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
								}
								request.setTitle(audio.getName());
								request.setDescription(audio.getAlbum().getName());
								request.setVisibleInDownloadsUi(false);
								
								// setNotificationVisibility exists only from API level 11.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
								} 
								
								Uri destination = Uri.parse("file://" + FileUtils.getMediaUri(audio));
								request.setDestinationUri(destination);
								
								// The returned id is stored on audio, the same object the receiver
								// reads as media, so the receiver's id check matches. Saving it
								// lets the lookup by enqueue id find the record. The receiver is
								// registered before enqueueing, so no completion broadcast is
								// missed.
								long downloadId = dm.enqueue(request);
								audio.setEnqueueId(downloadId);
								GenericDAO.getInstance().save(audio, false);
								
							}
						}
					} else {
						// Offline reports an error but still marks the audio downloadable.
						if (listener != null) {
							listener.finished(callbackId, media, path, true, true);
						}
					}
				} else {
					if (listener != null) {
						// Not downloadable: no error, downloadable false.
						listener.finished(callbackId, media, path, false, false);
					}
				}
			}
		} else {
			if (listener != null) {
				// An existing file reports success at once with the given path.
				listener.finished(callbackId, media, path, false, true);
			}
		}
		
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
	}
	
    @Override
    protected void onPostExecute(Void result) {
    }
}
