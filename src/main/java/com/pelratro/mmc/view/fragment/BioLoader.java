/*
 * Loads an artist's biography off the UI thread with a blocking network request and shows a
 * progress popup meanwhile. When it finishes, it tells the owning fragment to refresh. The popup
 * is built in onProgressUpdate and dismissed in onPostExecute.
 */
package com.pelratro.mmc.view.fragment;

import android.os.AsyncTask;

import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.json.BioRequest;
import com.pelratro.mmc.view.dialog.ProgressPopup;

/**
 * {@link AsyncTask} to load the biography of an {@link Artist}.
 */
class BioLoader extends AsyncTask<Void, Void, Void>
{
	private Artist artist;
	private ProgressPopup popup;
	private BaseFragment fragment;
	private BioRequest request;
	
	public BioLoader(BaseFragment fragment, Artist artist)
	{
		this.fragment = fragment;
		this.artist = artist;
	}	

	@Override
	protected Void doInBackground(Void... params) {
		// This runs onProgressUpdate on the UI thread, so the popup is shown before the request
		// starts.
		publishProgress();
		
		request = new BioRequest(artist);
		NetworkManager.getInstance().doRequestAndWait(request);
		
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
		if(!isCancelled())
		{
			popup = new ProgressPopup(fragment.getActivity(), R.string.processing_message, false, true, null);
			popup.show();
		}
	}

	@Override
	protected void onPostExecute(Void value) {
		if(popup.isShowing())
		{
			popup.dismiss();
		}
		
		fragment.notifyUI(false);
	}
}
