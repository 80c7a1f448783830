/*
 * Creates a playlist on the server and then uploads its tracks, with a progress popup shown
 * meanwhile. doInBackground runs the create request, copies the server's id and name into the
 * local Playlist, and only after a successful create runs the add request and a sync.
 * onPostExecute saves the playlist locally only when both requests succeeded, and for a smart
 * playlist it closes the calling activity.
 */
package com.pelratro.mmc.view.fragment;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.model.Playlist;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.Synchronize;
import com.pelratro.mmc.synchronize.request.json.AddToPlaylistRequest;
import com.pelratro.mmc.synchronize.request.json.CreateNewPlaylistRequest;
import com.pelratro.mmc.view.dialog.ProgressPopup;

class CreateNewPlaylistLoader extends AsyncTask<Void, Void, Void> {

	private BaseFragmentActivity		activity;
	private FragmentActivity			fragment;
	private Playlist 					playlist;
	private boolean						isSmartPlaylist;
	private ProgressPopup				popup;
	private CreateNewPlaylistRequest	createNewPlaylist;
	private AddToPlaylistRequest addToPlaylist;

	/**
	 * The two public constructors differ only in which host they accept; exactly one of activity
	 * and fragment is set, and only the BaseFragmentActivity form can be finished after saving.
	 */
	public CreateNewPlaylistLoader(BaseFragmentActivity activity,
									Playlist playlist, boolean isSmartPlaylist) {
		this(activity, null, playlist, isSmartPlaylist);
	}
	
	public CreateNewPlaylistLoader(FragmentActivity fragment,
									Playlist playlist, boolean isSmartPlaylist) {
		this(null, fragment, playlist, isSmartPlaylist);
	}
	
	public CreateNewPlaylistLoader(BaseFragmentActivity activity, FragmentActivity fragment,	Playlist playlist, boolean isSmartPlaylist) {
		this.activity = activity;
		this.fragment = fragment;
		this.playlist = playlist;
		this.isSmartPlaylist = isSmartPlaylist;
	}

	@Override
	protected Void doInBackground(Void... params) {
		publishProgress();
		createNewPlaylist = new CreateNewPlaylistRequest(playlist.getName());
		NetworkManager.getInstance().doRequestAndWait(createNewPlaylist);
		// The id and name are copied whatever the create result was; the local save in
		// onPostExecute is what depends on success.
		playlist.setId(createNewPlaylist.getId());
		playlist.setName(createNewPlaylist.getName());
		// The size is the local track count, for example 12 tracks gives 12, not a value from the
		// server.
		playlist.setSize(playlist.getAudios().size());
		if(!createNewPlaylist.isError()) {
			addToPlaylist = new AddToPlaylistRequest(playlist, playlist.getAudios());
			NetworkManager.getInstance().doRequestAndWait(addToPlaylist);
			Synchronize.getInstance().sync();
		}
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
		if (!isCancelled()) {
			// Uses whichever host was passed in as the popup's context.
			FragmentActivity activity = this.activity != null ? this.activity: fragment;
			popup = new ProgressPopup(activity, R.string.processing_message, false, true, null);
			popup.show();
		}
	};
	
	@Override
	protected void onPostExecute(Void result) {
		if (popup.isShowing()) {
			popup.dismiss();
		}
		// addToPlaylist stays null when the create request failed, so the null check covers the
		// path where the second request never ran.
		if(!createNewPlaylist.isError() && addToPlaylist != null && !addToPlaylist.isError()) {
			GenericDAO.getInstance().save(playlist);
			if(isSmartPlaylist && activity != null) {
				activity.finish();
			}
		}
	};
	
	
}
