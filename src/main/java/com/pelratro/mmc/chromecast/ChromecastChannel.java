/*
 * Receives messages on a custom cast namespace and turns them into player updates. Progress
 * messages move the activity's seek bar and time label. Play-next messages reset the stored
 * progress and advance the queue. Position and duration keep the last reported values for the
 * getters.
 */
package com.pelratro.mmc.chromecast;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.pelratro.mmc.MediaManager;
import com.pelratro.mmc.view.fragment.BaseFragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromecastChannel implements Cast.MessageReceivedCallback {

    private BaseFragmentActivity activity;
    private int position;
    private int duration;

    public ChromecastChannel(BaseFragmentActivity activity) {
        this.activity = activity;
    }

    public String getNamespace() {
        return "urn:x-cast:com.mymusiccloud";
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        try {
            JSONObject json = new JSONObject(message);
            if (json.getString("type").equals(Method.PROGRESS_UPDATE.getValue())) {
                json = json.getJSONObject("message");

                this.position = json.getInt("position");
                this.duration = json.getInt("duration");

                // Percent played, truncated by integer division; Math.max stops a zero duration
                // from dividing by zero. For example, position 30 and duration 120 give 3000 / 120
                // = 25.
                int seekbarProgress = (this.position * 100) / Math.max(1, this.duration);

                this.activity.setSeekBarProgress(seekbarProgress);
                this.activity.setCurrentTime(this.position);

            } else if (json.getString("type").equals(Method.PLAY_NEXT.getValue())) {
                // A new track is starting, so the old progress no longer applies.
                this.position = 0;
                this.duration = 0;
                MediaManager.getInstance().playNextSongInQueue();
            }
        } catch (JSONException e) {

        }
    }

    public int getPosition() {
        return this.position;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setActivity(BaseFragmentActivity activity) {
        this.activity = activity;
    }
}
