/*
 * Requests artists similar to one artist on a background thread and blocks on
 * NetworkManager.doRequestAndWait until the request finishes. The progress popup is shown through
 * publishProgress, because onProgressUpdate runs on the UI thread while doInBackground does not.
 * After completion, the popup is dismissed and the fragment refreshes with notifyUI(true).
 */
package com.pelratro.mmc.view.fragment;

import android.os.AsyncTask;

import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.json.SimilarArtistsRequest;
import com.pelratro.mmc.view.dialog.ProgressPopup;

class SimilarArtistsLoader extends AsyncTask<Void, Void, Void> {
	
	private BaseFragment fragment;
	private Artist artist;
	private ProgressPopup popup;
	private SimilarArtistsRequest request;

	public SimilarArtistsLoader(BaseFragment fragment, Artist artist) {
		this.fragment = fragment;
		this.artist = artist;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Triggers the popup before the blocking request starts.
		publishProgress();
		request = new SimilarArtistsRequest(artist);
		NetworkManager.getInstance().doRequestAndWait(request);
		return null;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		// Skips the popup when the task has already been cancelled.
		if (!isCancelled()) {
			popup = new ProgressPopup(fragment.getActivity(), R.string.processing_message, false, true, null);
			popup.show();
		}
	}

	@Override
	protected void onPostExecute(Void value) {
		// The popup is dismissed before notifyUI(true) asks the fragment to redraw with the
		// similar results.
		if (popup.isShowing()) {
			popup.dismiss();
		}
		fragment.notifyUI(true);
	}
}
