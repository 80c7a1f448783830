/*
 * Shows a titleless, full-width confirmation dialog whose single button aborts a track import. The
 * click handler does the following in order: it dismisses the dialog, records an analytics event,
 * stops the file scanner's current thread and resets the stored setup step to "2". It then reports
 * an ACTIVE status with 0 to the server, deletes every stored Audio row, turns the upload option
 * off, and calls onResume on the owning Main so that screen reloads from the reset state.
 */
package com.pelratro.mmc.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.filesystem.FileScanner;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.json.StatusRequest;
import com.pelratro.mmc.view.fragment.Main;

public class CancelTrackImportPopup extends Dialog {
    /**
     * Kept as passed in so the handler can cast it back to Main. Dialog's own getContext() may
     * return a themed wrapper instead.
     */
    private Context context;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cancel_track_import_popup);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Tracker tracker=MyMusicCloud.getInstance().getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Registration")
                        .setAction("UserCancelledImport")
                        .setLabel("GooglePlay")
                        .build());	
                // Everything from here down runs synchronously inside this click, on the UI
                // thread.
                FileScanner.getInstance().stopCurrentThread();
                MyMusicCloud.getInstance().setConfigurationKey("currentStep", "2");
                StatusRequest request = new StatusRequest(StatusRequest.Status.ACTIVE, 0);
                NetworkManager.getInstance().doRequest(request);
                // The two boolean flags are passed to GenericDAO as they stand; their meaning is
                // defined there.
                GenericDAO.getInstance().deleteAll(Audio.class, true, false);
                MyMusicCloud.getInstance().setConfigurationKey("showUploadOption", "0");
                ((Main)CancelTrackImportPopup.this.context).onResume();
            }
        });
    }

    /**
     * The context must be a Main instance, or the cast at the end of the click handler throws
     * ClassCastException.
     */
    public CancelTrackImportPopup(Context context) {
        super(context);
        this.context = context;
    }
}
