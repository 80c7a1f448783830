/*
 * Drives a home-screen music player widget from the shared playback state held by the SongPlayer,
 * MediaManager and MyMusicCloud singletons. onUpdate builds a fresh RemoteViews, fills in the
 * track text, cover and button backgrounds, attaches a click PendingIntent to each control, then
 * pushes the result to every instance of this provider. Each control click comes back as a
 * broadcast to onReceive, which runs the matching playback method and then calls onUpdate to
 * redraw. Because onUpdate replaces views, what is finally shown comes from onUpdate's own refresh
 * calls, which read the player state after the action has run.
 */
package com.pelratro.mmc.view.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

import com.squareup.picasso.NetworkPolicy;
import com.pelratro.mmc.MediaManager;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Media;
import com.pelratro.mmc.persistence.model.Queue;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.player.SongPlayer;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.activity.LoginProgress;

import java.util.List;

public class PlayerWidget extends AppWidgetProvider {

    /**
     * Rebuilt on each onUpdate and onReceive; every refresh method writes into it, so it must be
     * set before they run.
     */
    private RemoteViews views;
    private ComponentName componentName;
    /**
     * Ids from the latest onUpdate; the cover image loader uses them to redraw those widgets once
     * the download finishes.
     */
    private int[] appWidgetIds;
    /**
     * Placeholder cover and its drawable, loaded once per provider instance; its height sets the
     * size of the remote cover that is requested.
     */
    private Bitmap albumCover;
    private Drawable drawable;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        views = new RemoteViews(context.getPackageName(), R.layout.player_widget);
        componentName = new ComponentName(context, PlayerWidget.class);
        this.appWidgetIds = appWidgetIds;

        refreshAudioDetails(context);
        refreshPlayButtonStatus();
        refreshRepeatButtonStatus();
        refreshShuffleButtonStatus();

        updateListeners(context);

        // Targets the component rather than appWidgetIds, so every placed copy of the widget gets
        // the same views.
        appWidgetManager.updateAppWidget(componentName, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Removal broadcasts are routed straight to onDeleted for the single id in the extras and
        // skip the redraw below; an invalid id is ignored.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[]{appWidgetId});
            }
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.player_widget);

            // Expects a non-null action here. Actions that match no branch only cause a redraw.
            if (action.equals(SongPlayer.REPEAT)) {
                repeat();
            } else if (action.equals(SongPlayer.SKIP_BACK)) {
                skipBack();
            } else if (action.equals(SongPlayer.PLAY)) {
                play();
            } else if (action.equals(SongPlayer.SKIP_FORWARD)) {
                skipForward();
            } else if (action.equals(SongPlayer.SHUFFLE)) {
                shuffle();
            } else if (action.equals(SongPlayer.REFRESH)) {
                refresh();
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            componentName = new ComponentName(context, PlayerWidget.class);

            // Redraws using the current ids from the manager, since the ids in this broadcast may
            // not match them.
            onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(componentName));

            // Lets the base class handle the standard widget broadcasts, such as update, which
            // call onUpdate again.
            super.onReceive(context, intent);
        }

    }

    private void play() {
        // Taps are ignored while buffering, so the player state is not toggled mid-load.
        if (!SongPlayer.getInstance().isBuffering()) {
            // A finished track (time past zero and seconds equal to duration, e.g. 200 of 200) is
            // replayed from its queue position instead of being unpaused.
            if (SongPlayer.getInstance().getAudioTime() != 0 && SongPlayer.getInstance().getAudioTimeInSeconds() == SongPlayer.getInstance().getAudioDuration()) {
                MediaManager.getInstance().playOffset(MyMusicCloud.getInstance().getQueue().getCurrentPosition());
            } else {

                Queue queue = MyMusicCloud.getInstance().getQueue();

                // With no player created yet but a valid queue position, playback starts from that
                // entry; otherwise the pause state flips and is saved as the previous paused
                // state.
                if (SongPlayer.getInstance().getPlayer() == null && queue.getCurrentPosition() > -1) {
                    MediaManager.getInstance().playOffset(queue.getCurrentPosition());
                } else {
                    SongPlayer.getInstance().setPaused(!SongPlayer.getInstance().isPaused());
                    SongPlayer.getInstance().setPreviousPausedState(SongPlayer.getInstance().isPaused());
                }
            }

            refreshPlayButtonStatus();

            // Asks the SongPlayer service to handle REFRESH so it picks up the changed state.
            Intent intent = new Intent(MyMusicCloud.getInstance(), SongPlayer.class);
            intent.setAction(SongPlayer.REFRESH);
            MyMusicCloud.getInstance().startService(intent);
        }
    }

    private void refreshPlayButtonStatus() {
        if (SongPlayer.getInstance().isPlaying()) {
            // Shows the pause icon while playing and the play icon otherwise, set by name through
            // the RemoteViews method call.
            views.setInt(R.id.play, "setBackgroundResource", R.drawable.pause_selected);
        } else {
            views.setInt(R.id.play, "setBackgroundResource", R.drawable.play_selected);
        }
    }

    private void repeat() {
        SongPlayer.getInstance().setRepeat(!SongPlayer.getInstance().isRepeat());
        refreshRepeatButtonStatus();
    }

    private void refreshRepeatButtonStatus() {
        if (SongPlayer.getInstance().isRepeat()) {
            views.setInt(R.id.repeat, "setBackgroundResource", R.drawable.repeat_selected);
        } else {
            views.setInt(R.id.repeat, "setBackgroundResource", R.drawable.repeat);
        }
    }

    private void shuffle() {
        // The new mode is the opposite of SongPlayer's current flag, but it is set through
        // MediaManager.
        MediaManager.getInstance().setShuffleMode(!SongPlayer.getInstance().isShuffle());
        refreshShuffleButtonStatus();
    }

    private void refreshShuffleButtonStatus() {
        if (SongPlayer.getInstance().isShuffle()) {
            views.setInt(R.id.shuffle, "setBackgroundResource", R.drawable.shuffle_selected);
        } else {
            views.setInt(R.id.shuffle, "setBackgroundResource", R.drawable.shuffle);
        }
    }

    private void skipForward() {
        MediaManager.getInstance().playNextSongInQueue();

        Intent intent = new Intent(MyMusicCloud.getInstance(), SongPlayer.class);
        intent.setAction(SongPlayer.REFRESH);
        MyMusicCloud.getInstance().startService(intent);
    }

    private void skipBack() {
        int time = SongPlayer.getInstance().getAudioTimeInSeconds();
        int currentPosition = MyMusicCloud.getInstance().getQueue().getCurrentPosition();

        // At queue position 0 there is no earlier track, so the current one restarts.
        if (currentPosition == 0) {
            SongPlayer.getInstance().setAudioTime(0);
        } else if (time >= 0 && time < 3) {
            MediaManager.getInstance().playPreviousSongInQueue();
        } else {
            SongPlayer.getInstance().setAudioTime(0);
        }

        Intent intent = new Intent(MyMusicCloud.getInstance(), SongPlayer.class);
        intent.setAction(SongPlayer.REFRESH);
        MyMusicCloud.getInstance().startService(intent);
    }

    private void refreshAudioDetails(Context context) {
        // The placeholder is loaded only while drawable is null; if loading runs out of memory,
        // both stay null and the next call tries again. The cast assumes the resource decodes to a
        // BitmapDrawable.
        if (drawable == null) {
            try {
                drawable = MyMusicCloud.getInstance().getResources().getDrawable(R.drawable.album_cover_widget);
                albumCover = ((BitmapDrawable) drawable).getBitmap();
            } catch (OutOfMemoryError error) {
            }
        }

        Audio currentAudio = (Audio) getCurrentlyPlaying();
        if (currentAudio != null) {
            views.setTextViewText(R.id.track, currentAudio.getName());
            // Second line reads "artist - album".
            views.setTextViewText(R.id.artist, currentAudio.getArtist().getName().concat(" - ").concat(currentAudio.getAlbum().getName()));
            // The placeholder is shown first, then the loader replaces it asynchronously once the
            // remote cover arrives.
            views.setBitmap(R.id.cover, "setImageBitmap", albumCover);

            if (albumCover != null) {
                // Requests a square image at the placeholder's height, e.g. 150 gives "150_150".
                int size = albumCover.getHeight();
                User user = MyMusicCloud.getInstance().getLoggedUser();

                // The cover URL is built from the album id, the size and the logged-in user's id.
                // A nonzero cover change count adds a cacheToken query, so a changed cover gets a
                // new URL. NO_CACHE skips the local cache lookup.
                MyMusicCloud.getImageLoader().load("https://covers.example/mediaCovers/AlbumCover"
                                .concat("/").concat(currentAudio.getAlbum().getId()).concat("/").concat(String.valueOf(size)).concat("_").concat(String.valueOf(size)).concat("_")
                                .concat(user.getId()).concat(".png") + (currentAudio.getAlbum().getCoverChangeCount() != 0 ?
                                "?cacheToken=".concat(String.valueOf(currentAudio.getAlbum().getCoverChangeCount())) : ""))
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(views, R.id.cover, appWidgetIds);

            }
        } else {
            // With nothing selected, a pick-a-song prompt appears and the artist line is blanked.
            views.setTextViewText(R.id.track, Utils.getString(R.string.pick_song));
            views.setTextViewText(R.id.artist, "");
            views.setBitmap(R.id.cover, "setImageBitmap", albumCover);
        }

    }

    private Media getCurrentlyPlaying() {
        Queue queue = MyMusicCloud.getInstance().getQueue();

        // Falls back to the stored queue when no queue is held in memory.
        if (queue == null) {
            queue = (Queue) GenericDAO.getInstance().getUniqueResult(Queue.class, false);
        }

        if (queue != null) {
            List<ListModel> elements = queue.getAudios();

            // A position of -1, one past the end, or a missing list all yield null.
            if (elements != null && queue.getCurrentPosition() > -1 && queue.getCurrentPosition() < elements.size()) {
                return (Media) elements.get(queue.getCurrentPosition());
            }
        }

        return null;
    }

    /**
     * Does nothing; a REFRESH broadcast still redraws through onReceive.
     */
    public void refresh() {
    }

    private void updateListeners(Context context) {
        Intent intent = new Intent(context, LoginProgress.class);
        // Tapping the cover opens the LoginProgress activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.cover, pendingIntent);

        // Each control sends a broadcast with its SongPlayer action back to this provider. All of
        // them use request code 0 and no flags, and they stay distinct PendingIntents only because
        // their actions differ.
        intent = new Intent(context, PlayerWidget.class);
        intent.setAction(SongPlayer.REPEAT);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.repeat, pendingIntent);

        intent = new Intent(context, PlayerWidget.class);
        intent.setAction(SongPlayer.SKIP_BACK);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.skipBack, pendingIntent);

        intent = new Intent(context, PlayerWidget.class);
        intent.setAction(SongPlayer.PLAY);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.play, pendingIntent);

        intent = new Intent(context, PlayerWidget.class);
        intent.setAction(SongPlayer.SKIP_FORWARD);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.skipForward, pendingIntent);

        intent = new Intent(context, PlayerWidget.class);
        intent.setAction(SongPlayer.SHUFFLE);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.shuffle, pendingIntent);
    }
}
