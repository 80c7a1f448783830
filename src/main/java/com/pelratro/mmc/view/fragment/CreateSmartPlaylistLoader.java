/*
 * Asks the server to build a smart playlist from an id, a mode and a result limit, with a progress
 * popup shown while the request runs, and on success opens CreatePlaylist for editing.
 */
package com.pelratro.mmc.view.fragment;

import android.content.Intent;
import android.os.AsyncTask;

import com.pelratro.mmc.R;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.json.CreateSmartPlaylistRequest;
import com.pelratro.mmc.view.dialog.ProgressPopup;

class CreateSmartPlaylistLoader extends AsyncTask<Void, Void, Void> {

	private BaseFragmentActivity activity;
	private String	id;
	private String	mode;
	private int		maxResults;
	private CreateSmartPlaylistRequest request;
	private ProgressPopup popup;

	public CreateSmartPlaylistLoader(
										BaseFragmentActivity activity, String id,
										String mode, int maxResults) {
		this.activity = activity;
		this.id = id;
		this.mode = mode;
		this.maxResults = maxResults;
	}

	@Override
	protected Void doInBackground(Void... params) {
		publishProgress();
		// The id, mode and maxResults are passed through unchanged; this task does not check them.
		request = new CreateSmartPlaylistRequest(id, mode, maxResults);
		NetworkManager.getInstance().doRequestAndWait(request);
		return null;
	};

	@Override
	protected void onProgressUpdate(Void... values) {
		if (!isCancelled()) {
			popup = new ProgressPopup(activity, R.string.processing_message, false, true, null);
			popup.show();
		}
	};

	@Override
	protected void onPostExecute(Void result) {
		if (popup.isShowing()) {
			popup.dismiss();
		}
		// On error the popup is dismissed and the user stays on the current screen.
		if (!request.isError()) {
			activity.startActivity(new Intent(activity, CreatePlaylist.class));
		}
	};
}
