/*
 * Deletes one track, album, artist or playlist on the server behind a progress popup. After a
 * successful delete the item is also removed from the play queue and a sync runs on the worker
 * thread; on the UI thread the calling screen may be finished, then a local broadcast and a toast
 * report the deletion. On failure the popup is closed and nothing else happens.
 */
package com.pelratro.mmc.view.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.pelratro.mmc.MediaManager;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.Model;
import com.pelratro.mmc.persistence.model.Playlist;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.Synchronize;
import com.pelratro.mmc.synchronize.request.json.DeleteContentRequest;
import com.pelratro.mmc.synchronize.request.json.DeleteContentRequest.ContentTypeToDelete;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.dialog.ProgressPopup;

import java.util.Arrays;

class DeleteContentLoader extends AsyncTask<Void, Void, Void>{
	
	private BaseFragmentActivity		activity;
	private Model model;
	private boolean similar;
	/**
	 * When true the item was deleted from a list, so the current screen stays open; when false the
	 * screen is closed after a successful delete.
	 */
	private boolean deleteFromList;
	private ProgressPopup popup;
	private DeleteContentRequest request;
	
	public DeleteContentLoader(BaseFragmentActivity activity, Model model, boolean deleteFromList, boolean similar) {
		this.activity = activity;
		this.model = model;
		this.deleteFromList = deleteFromList;
		this.similar = similar;
	}

	@Override
	protected Void doInBackground(Void... params) {
		publishProgress();
		// The content type comes from the model's runtime class; for any other Model type it stays
		// null and the request is still built with it.
		ContentTypeToDelete content = null;
		if(model instanceof Audio) {
			content = ContentTypeToDelete.TRACK;
		} else if(model instanceof Album) {
			content = ContentTypeToDelete.ALBUM;
		} else if(model instanceof Artist) {
			content = ContentTypeToDelete.ARTIST;
		} else if(model instanceof Playlist) {
			content = ContentTypeToDelete.PLAYLIST;
		}
		// Sends a one-element list holding just this model's id.
		request = new DeleteContentRequest(content, Arrays.asList(model.getId()));
		NetworkManager.getInstance().doRequestAndWait(request);
		if(!request.isError()) {
			// The queue and local data are only updated after the server confirms the delete.
			MediaManager.getInstance().removeFromQueue(model);
			Synchronize.getInstance().sync();
		}
		return null;
	};

	@Override
	protected void onProgressUpdate(Void... values) {
		if (!isCancelled()) {
			popup = new ProgressPopup(activity, R.string.processing_message, false, true,	null);
			popup.show();
		}
	};

	@Override
	protected void onPostExecute(Void result) {
		if (popup.isShowing()) {
			popup.dismiss();
		}
		if (!request.isError()) {
			if(!deleteFromList) {
				activity.finish();
			}
			// The similar flag travels in the broadcast so receivers can tell which kind of list
			// to refresh.
			Intent i = new Intent("com.pelratro.mmc.downloadedOrDeleted");
			i.putExtra("com.pelratro.mmc.similar", similar);
			// The broadcast goes through MyMusicCloud as the context rather than the activity,
			// which may already be finishing.
			LocalBroadcastManager.getInstance(MyMusicCloud.getInstance())
					.sendBroadcast(i);
			Utils.showToast(activity.getResources().getString(R.string.deleted_successfully));
		}
	};
}
