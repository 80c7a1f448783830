/*
 * Fetches one album by id on a background thread while a progress popup is shown, then closes the
 * popup and tells the listener. doInBackground calls publishProgress first, so the popup is
 * created on the UI thread before the blocking request starts. onPostExecute runs afterwards on
 * the UI thread and calls onSuccess whatever the request's outcome was.
 */
package com.pelratro.mmc.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.pelratro.mmc.R;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.json.GetAlbumRequest;
import com.pelratro.mmc.view.dialog.ProgressPopup;

public class AlbumLoader extends AsyncTask<Void, Void, Void> {

    private Activity activity;
    private LoaderListener listener;
    private ProgressPopup popup;
    private String albumId;

    private GetAlbumRequest request;

    public AlbumLoader(Activity activity, String id, LoaderListener listener) {
        this.activity = activity;
        this.albumId = id;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        publishProgress();
        request = new GetAlbumRequest(albumId);
        // Blocks this background thread until the request finishes.
        NetworkManager.getInstance().doRequestAndWait(request);
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        if (!isCancelled()) {
            popup = new ProgressPopup(activity, R.string.processing_message, false, true, null);
            popup.show();
        }
    }

    @Override
    protected void onPostExecute(Void value) {
        // The popup exists only if onProgressUpdate ran without the task being cancelled.
        if (popup.isShowing()) {
            popup.dismiss();
        }
        if (listener != null) {
            listener.onSuccess();
        }
    }

    public interface LoaderListener {
        public void onSuccess();
    }

}
