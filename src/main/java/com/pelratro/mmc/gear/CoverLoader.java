/*
 * Ensures a square cover image of iconSize pixels exists for a model, fetching it from the server
 * when it is missing and the app is not offline. doInBackground checks for the cover and sends a
 * blocking request; onPostExecute then reports the outcome to the listener on the UI thread.
 */
package com.pelratro.mmc.gear;

import android.os.AsyncTask;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.filesystem.FileUtils;
import com.pelratro.mmc.persistence.model.Model;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.CoverRequest;

public class CoverLoader extends AsyncTask<Void, Void, Void> {

	private Model model;
	private String callbackId;
	private CoverLoaderListener listener;
	private int iconSize;
	private CoverRequest request;
	private String path;
	private CoverRequest.Type type;
	
	public CoverLoader(String callbackId, Model model, int iconSize, CoverRequest.Type type, String path, CoverLoaderListener listener) {
		this.model = model;
		this.callbackId = callbackId;
		this.iconSize = iconSize;
		this.path = path;
		this.type = type;
		this.listener = listener;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		// Verify if the cover exists.
		if (!FileUtils.isCoverExist(model, iconSize, iconSize)) {
			
			publishProgress();
			
			if (!MyMusicCloud.getInstance().isOfflineMode()) {
				// Request to server.
				request = new CoverRequest(model, iconSize, iconSize, type);
				NetworkManager.getInstance().doRequestAndWait(request);
				if (!request.isError()) {
					//TODO: Verify if is necessary in the future.
				}
			}
		}
		
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
		// TODO: Do something if is necessary.
	}
	
    @Override
    protected void onPostExecute(Void result) {
    	if (listener != null) {
    		// The error flag comes from the request when one was sent. Otherwise, because the
    		// cover already existed or the app was offline, it is true only if the cover is still
    		// missing: offline with no cover gives true.
    		listener.finished(callbackId, model, path, iconSize, iconSize, request != null ? request.isError() : !FileUtils.isCoverExist(model, iconSize, iconSize));
    	}
    }
	
}
