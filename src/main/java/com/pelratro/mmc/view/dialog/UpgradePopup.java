/*
 * Builds an upsell dialog entirely in its constructor. It shows the given message and reports a
 * screen view plus an analytics event named after action as soon as the dialog is constructed.
 * Clicking Upgrade records a click event and closes the dialog. It then opens the Upgrade
 * activity, or in offline mode shows an alert that upgrading is unavailable.
 */
package com.pelratro.mmc.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.activity.Upgrade;

public class UpgradePopup extends Dialog {
    public UpgradePopup(final Context context, String message, String action) {
        super(context);

        // Must run before setContentView, because requesting a window feature after the content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.upgrade_popup);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        TextView msg = (TextView)findViewById(R.id.message);
        msg.setText(message);

        Button upgrade = (Button)findViewById(R.id.upgrade);
        upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker tracker = MyMusicCloud.getInstance().getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Purchase")
                        .setAction("UpgradeAccountClicked")
                        .setLabel("GooglePlay")
                        .build());

                dismiss();

                // In offline mode the context is cast to Activity, so callers must pass an
                // Activity or this branch throws ClassCastException.
                if (!MyMusicCloud.getInstance().isOfflineMode()) {
                    context.startActivity(new Intent(context, Upgrade.class));
                }
                else {
                    Utils.showAlert((Activity)context, context.getResources().getString(R.string.cant_upgrade_message));
                }
            }
        });

        // Set after the content so the dialog spans the full screen width but keeps the height of
        // its content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // These hits are sent when the dialog is built, even if show() is never called afterwards.
        Tracker tracker = MyMusicCloud.getInstance().getTracker();
        tracker.setScreenName(action);
        tracker.send(new HitBuilders.AppViewBuilder().setNewSession().build());
        tracker.send(new HitBuilders.EventBuilder()
            .setCategory("Purchase")
            .setAction(action)
            .setLabel("GooglePlay")
            .build());
    }
}
