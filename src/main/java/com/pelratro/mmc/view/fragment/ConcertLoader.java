/*
 * Fetches concerts for one artist off the UI thread behind a progress popup, then asks the owning
 * fragment to refresh itself. The task hands no data back; the fragment's notifyUI reads concerts
 * from MyMusicCloud instead.
 */
package com.pelratro.mmc.view.fragment;

import android.os.AsyncTask;

import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.json.ConcertsRequest;
import com.pelratro.mmc.view.dialog.ProgressPopup;

class ConcertLoader extends AsyncTask<Void, Void, Void> {

	private BaseFragment				fragment;
	private Artist						artist;
	private ConcertsRequest				request;
	private ProgressPopup				popup;

	public ConcertLoader(
							BaseFragment fragment, Artist artist) {
		this.fragment = fragment;
		this.artist = artist;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// publishProgress makes Android run onProgressUpdate on the UI thread, which is where the
		// popup can be built and shown.
		publishProgress();
		request = new ConcertsRequest(artist);
		NetworkManager.getInstance().doRequestAndWait(request);
		return null;
	};

	@Override
	protected void onProgressUpdate(Void... values) {
		if (!isCancelled()) {
			popup = new ProgressPopup(fragment.getActivity(), R.string.processing_message, false, true, null);
			popup.show();
		}
	};

	@Override
	protected void onPostExecute(Void result) {
		// The popup is created in onProgressUpdate, so it exists here only if that step ran before
		// cancellation.
		if (popup.isShowing()) {
			popup.dismiss();
		}
		fragment.notifyUI(false);
	};
}
