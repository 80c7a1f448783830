/*
 * Account screen showing the logged-in user's plan, email, track count, storage quota and app
 * version, and holding sync and download settings. The settings are persisted as string
 * configuration keys through MyMusicCloud. Button and toggle handlers are public methods taking a
 * View, the signature used by layout onClick attributes. A sync started here writes currentStep,
 * which onResume reads to label the sync button. A scanAndMatchCompleted local broadcast refreshes
 * the counts and re-enables that button. onResume also refetches details for non-unlimited users
 * and broadcasts an upgrade intent once they report unlimited.
 */
package com.pelratro.mmc.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.filesystem.FileScanner;
import com.pelratro.mmc.persistence.model.Queue;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.player.MediaDownloadManager;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.json.GetUserDetailsRequest;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.activity.DownloadList;
import com.pelratro.mmc.view.activity.Upgrade;

public class Account extends BaseFragmentActivity {
    /**
     * Checked means uploads are limited to Wi-Fi, stored as uploadMethod "0"; downloadQ below is
     * stored as "1" when checked.
     */
    private ToggleButton wifiOnly;
    private ToggleButton downloadQ;
    private Button sync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        wifiOnly = (ToggleButton)findViewById(R.id.wifiOnly);
        downloadQ = (ToggleButton)findViewById(R.id.downloadQ);

        // A missing key leaves a toggle unchecked; only the exact strings "0" for uploadMethod and
        // "1" for downloadQ check them.
        String uploadMethod = MyMusicCloud.getInstance().getConfiguration("uploadMethod");
        if (uploadMethod != null && uploadMethod.equals("0")) {
            wifiOnly.setChecked(true);
        }
        String downloadQValue = MyMusicCloud.getInstance().getConfiguration("downloadQ");
        if (downloadQValue != null && downloadQValue.equals("1")) {
            downloadQ.setChecked(true);
        }

        sync = (Button)findViewById(R.id.sync);

        User user = MyMusicCloud.getInstance().getLoggedUser();

        // Hidden for unlimited accounts. checkUsersStatus repeats this and the two fields below on
        // every resume.
        LinearLayout upgradeSection = (LinearLayout)findViewById(R.id.upgradeSection);
        upgradeSection.setVisibility(user.isUnlimited() ? View.GONE : View.VISIBLE);

        TextView email = (TextView)findViewById(R.id.email);
        email.setText(user.getUsername());

        TextView accountType = (TextView)findViewById(R.id.account_type);
        accountType.setText(user.isUnlimited() ? getResources().getString(R.string.unlimited) : getResources().getString(R.string.free));

        TextView tracksStored = (TextView)findViewById(R.id.tracks_stored);
        tracksStored.setText(String.valueOf(user.getTotalTracks()));

        TextView quotaDescription = (TextView)findViewById(R.id.quotaDescription);
        quotaDescription.setText(String.format(Utils.getString(R.string.playable_tracks), user.getSpaceUsed(), user.getSpaceAllocated()));

        // Progress is the percentage of allocated space used: 250 used of 1000 allocated gives 25.
        // With nothing allocated, the division is skipped and the bar keeps its layout value.
        ProgressBar quota = (ProgressBar)findViewById(R.id.quota);
        if (user.getSpaceAllocated() != 0) {
            quota.setProgress((int)((user.getSpaceUsed() * 100) / (user.getSpaceAllocated())));
        }

        TextView followTwitter = (TextView)findViewById(R.id.followTwitter);
        String text = getResources().getString(R.string.follow_twitter);
        // An underline span over the whole string makes this text, and the two below, look like
        // links.
        SpannableString content = new SpannableString(text);
        content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        followTwitter.setText(content);

        TextView likeFacebook = (TextView)findViewById(R.id.likeFacebook);
        text = getResources().getString(R.string.like_facebook);
        content = new SpannableString(text);
        content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        likeFacebook.setText(content);

        TextView contactUs = (TextView)findViewById(R.id.contactUs);
        text = getResources().getString(R.string.contact_support);
        content = new SpannableString(text);
        content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        contactUs.setText(content);

        TextView version = (TextView)findViewById(R.id.version);
        version.setText(String.format(Utils.getString(R.string.version), Utils.getAppVersion()));

        // Registered here and unregistered in onDestroy, so the receiver stays active for the
        // activity's whole life, including while it is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(scanAndMatchCompleted, new IntentFilter("com.pelratro.mmc.scanAndMatchCompleted"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanAndMatchCompleted);
    }

    /**
     * Runs after a scan-and-match finishes. A worker thread fetches fresh user details, then the
     * UI thread rewrites the track count and quota from the logged-in user. It also resets the
     * sync button that syncNow disabled.
     */
    private BroadcastReceiver scanAndMatchCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Thread() {
                public void run() {
                    final GetUserDetailsRequest request = new GetUserDetailsRequest();

                    // This call blocks, which is why it runs on a new thread rather than on the
                    // main thread where local broadcasts are delivered.
                    NetworkManager.getInstance().doRequestAndWait(request);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Read after the request has completed, so any update the request made
                            // to the logged user is what gets shown.
                            User user = MyMusicCloud.getInstance().getLoggedUser();

                            TextView tracksStored = (TextView)findViewById(R.id.tracks_stored);
                            tracksStored.setText(String.valueOf(user.getTotalTracks()));

                            TextView quotaDescription = (TextView)findViewById(R.id.quotaDescription);
                            quotaDescription.setText(String.format(Utils.getString(R.string.playable_tracks), user.getSpaceUsed(), user.getSpaceAllocated()));

                            ProgressBar quota = (ProgressBar)findViewById(R.id.quota);
                            if (user.getSpaceAllocated() != 0) {
                                quota.setProgress((int) ((user.getSpaceUsed() * 100) / (user.getSpaceAllocated())));
                            }

                            sync.setEnabled(true);
                            sync.setText(R.string.sync_now);
                        }
                    });
                }
            }.start();
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // The sync button mirrors currentStep: "0" shows syncing, "1" shows uploading, and "2" or
        // no key shows the ready label. Any other value leaves the button as it was.
        checkUsersStatus();

        String currentStep = MyMusicCloud.getInstance().getConfiguration("currentStep");
        if (currentStep != null) {
            if (currentStep.equals("0")) {
                sync.setEnabled(false);
                sync.setText(R.string.syncing_status_message);
            }
            else if (currentStep.equals("1")) {
                sync.setEnabled(false);
                sync.setText(R.string.uploading_status_message);
            }
            else if (currentStep.equals("2")) {
                sync.setEnabled(true);
                sync.setText(R.string.sync_now);
            }
        }
        else {
            sync.setEnabled(true);
            sync.setText(R.string.sync_now);
        }

        // Only non-unlimited accounts are refreshed. After the fetch, the plan fields are redrawn,
        // and an upgrade broadcast goes out if the user object captured here now reports
        // unlimited.
        final User user = MyMusicCloud.getInstance().getLoggedUser();

        if (!user.isUnlimited()) {
            new Thread() {
                public void run() {
                    final GetUserDetailsRequest request = new GetUserDetailsRequest();

                    NetworkManager.getInstance().doRequestAndWait(request);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkUsersStatus();

                            if (user.isUnlimited()) {
                                Intent unlimited = new Intent("com.pelratro.mmc.upgrade");
                                LocalBroadcastManager.getInstance(Account.this).sendBroadcast(unlimited);
                            }
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Redraws only the plan-dependent fields. Track count and quota are drawn by onCreate and by
     * the broadcast receiver.
     */
    private void checkUsersStatus() {
        User user = MyMusicCloud.getInstance().getLoggedUser();

        LinearLayout upgradeSection = (LinearLayout)findViewById(R.id.upgradeSection);
        upgradeSection.setVisibility(user.isUnlimited() ? View.GONE : View.VISIBLE);

        TextView email = (TextView) findViewById(R.id.email);
        email.setText(user.getUsername());

        TextView accountType = (TextView) findViewById(R.id.account_type);
        accountType.setText(user.isUnlimited() ? getResources().getString(R.string.unlimited) : getResources().getString(R.string.free));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.account, menu);
        initChromecastMenu(menu);

        // Returning true lets the inflated menu be displayed.
        return true;
    }

    /**
     * Opens the Upgrade screen and logs the same click event UpgradePopup sends, or shows an alert
     * in offline mode.
     */
    public void upgradeAccount(View view) {
        if (!MyMusicCloud.getInstance().isOfflineMode()) {
            startActivity(new Intent(this, Upgrade.class));

            Tracker tracker = MyMusicCloud.getInstance().getTracker();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Purchase")
                    .setAction("UpgradeAccountClicked")
                    .setLabel("GooglePlay")
                    .build());
        }
        else {
            Utils.showAlert(this, getResources().getString(R.string.cant_upgrade_message));
        }
    }

    /**
     * Starts a new scan-and-match, except in offline mode or on a carrier network with Wi-Fi-only
     * set; in both of those cases an alert is shown instead.
     */
    public void syncNow(View view) {
        if (!MyMusicCloud.getInstance().isOfflineMode()) {
            if (NetworkManager.getInstance().isCarrierNetwork(MyMusicCloud.getInstance())) {
                String downloadUploadMethod = MyMusicCloud.getInstance().getConfiguration("uploadMethod");
                if (downloadUploadMethod != null && downloadUploadMethod.equals("0")) {
                    Utils.showAlert(this, getResources().getString(R.string.sync_wifi_not_available));
                    return;
                }
            }

            // A scanner thread that is still alive means a sync is already running, so tapping
            // again does nothing.
            if (FileScanner.getInstance().getCurrentThread() == null || !FileScanner.getInstance().getCurrentThread().isAlive()) {
                sync.setEnabled(false);
                sync.setText(R.string.syncing_status_message);

                // Progress keys are reset before scan() is called, so counters start from zero and
                // onResume labels the button as syncing (step "0").
                MyMusicCloud.getInstance().setConfigurationKey("resumeScanAndMatch", "1");
                MyMusicCloud.getInstance().setConfigurationKey("mediaImportedCount", String.valueOf(0));
                MyMusicCloud.getInstance().setConfigurationKey("mediaUploadedCount", String.valueOf(0));
                MyMusicCloud.getInstance().setConfigurationKey("currentStep", "0");
                MyMusicCloud.getInstance().setConfigurationKey("showUploadOption", "0");

                FileScanner.getInstance().scan();
            }
        }
        else {
            Utils.showAlert(this, getResources().getString(R.string.scan_match_not_available_message));
        }
    }

    public void manageDownloads(View view) {
        startActivity(new Intent(this, DownloadList.class));
    }

    /**
     * The toggle has already switched when this runs, so isChecked reports the new state.
     */
    public void wifiOnly(View view) {
        if (wifiOnly.isChecked()) {
            // Turning Wi-Fi-only on stops a live scanner thread only during the upload step "1"
            // and only on a carrier network. Scanning in step "0" keeps running.
            if (FileScanner.getInstance().getCurrentThread() != null && FileScanner.getInstance().getCurrentThread().isAlive()) {
                String currentStep = MyMusicCloud.getInstance().getConfiguration("currentStep");
                if (currentStep != null && currentStep.equals("1")) {
                    if (NetworkManager.getInstance().isCarrierNetwork(MyMusicCloud.getInstance())) {
                        FileScanner.getInstance().stopCurrentThread();
                    }
                }
            }
            MyMusicCloud.getInstance().setConfigurationKey("uploadMethod", "0");
        }
        else {
            // Turning it off calls scan() again if the stored step is still "1", which restarts a
            // thread the branch above may have stopped.
            MyMusicCloud.getInstance().setConfigurationKey("uploadMethod", "1");

            String currentStep = MyMusicCloud.getInstance().getConfiguration("currentStep");
            if (currentStep != null && currentStep.equals("1")) {
                FileScanner.getInstance().scan();
            }
        }
    }

    public void downloadQ(View view) {
        if (downloadQ.isChecked()) {
            // Enabling immediately queues every audio in the current playback queue for download.
            // Disabling only changes the key and removes nothing already queued.
            MyMusicCloud.getInstance().setConfigurationKey("downloadQ", "1");

            Queue queue = MyMusicCloud.getInstance().getQueue();
            MediaDownloadManager.getInstance().addMediasToDownloadQueue(queue.getAudios());
        }
        else {
            MyMusicCloud.getInstance().setConfigurationKey("downloadQ", "0");
        }
    }

    public void showDevices(View view) {
        // In offline mode an alert is shown instead of the Devices screen.
        if (!MyMusicCloud.getInstance().isOfflineMode()) {
            startActivity(new Intent(this, Devices.class));
        }
        else {
            Utils.showAlert(this, getResources().getString(R.string.cant_show_devices_message));
        }
    }

    public void followTwitter(View view) {
        // Starting the app-scheme URI throws, for example ActivityNotFoundException, when no
        // installed app handles it. The catch then opens the web page instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=ExampleTunes")));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/ExampleTunes")));
        }
    }

    public void likeFacebook(View view) {
        // Same fallback as followTwitter: the app profile URI first, then the web page if starting
        // it throws.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/000000000000000")));
        }
        catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleTunes")));
        }
    }

    public void contactUs(View view) {
        // Opens a mailto URI to the support address, with an empty subject and body.
        Intent emailIntent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse("mailto:support@tunes.example?subject=&body=");
        emailIntent.setType("plain/text");
        emailIntent.setData(data);
        startActivity(emailIntent);
    }
}
