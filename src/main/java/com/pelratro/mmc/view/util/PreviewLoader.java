/*
 * Runs a store request off the UI thread while a progress popup is shown. doInBackground first
 * publishes progress so that onProgressUpdate builds and shows the popup on the UI thread. It then
 * runs the request synchronously, unless offline mode is on. onPostExecute closes the popup
 * afterwards. Backing out of the popup kills the request and reports previewFinished to the player
 * listener.
 */
package com.pelratro.mmc.view.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.player.PlayerListener;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.json.StoreRequest;
import com.pelratro.mmc.view.dialog.ProgressPopup;
import com.pelratro.mmc.view.listener.OnBackListener;

public class PreviewLoader extends AsyncTask<Void, Void, Void> {
	
	private Activity activity;
	
	private PlayerListener listener;
	
	private StoreRequest request;
	
	private ProgressPopup popup;
	
	public PreviewLoader(final Activity activity, final PlayerListener listener,
			final StoreRequest request) {
		
		this.activity = activity;
		this.listener = listener;
		this.request = request;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Needs to be done for ProgressDialog.
		this.publishProgress();
		if (!MyMusicCloud.getInstance().isOfflineMode()) {
			// Get sample url.
	    	NetworkManager.getInstance().doRequestAndWait(request);
    	}
		return null;
	}
	
	@Override
    protected void onProgressUpdate(Void... params) {
        // The popup is only created if the task has not been cancelled by the time the progress
        // update reaches the UI thread.
        if (!isCancelled()) {
        	popup = new ProgressPopup(activity, R.string.processing_message, true, 
        			true, new OnBackListener() {
    			
    			@Override
    			public void onBack() {
    				// The request is killed before the listener is told the preview finished.
    				request.kill();
    				listener.previewFinished();				
    			}
    		});
            popup.show();
        }
    }
	
    @Override
    protected void onPostExecute(Void result) {
    	// Runs after the request returns, or at once in offline mode.
    	if (popup.isShowing()) {
    		popup.dismiss();
    	}
    }
}
