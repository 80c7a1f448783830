/*
 * Controls audio playback for the app as an Android service that is also reached as a process-wide
 * singleton through getInstance. A track plays in one of three ways: from a file on disk through
 * Player, from a stream when no usable file exists, or on a cast device through messages sent via
 * MyMusicCloud. Previews are downloaded through a MediaRequest and then played from the file.
 * play, playPreview, stop and setPaused all change the same fields (player, media, paused,
 * typeBeingPlayed, request) and report changes to the registered PlayerListeners and
 * ProgressDownloadListeners, the lock-screen RemoteControlClient and a REFRESH broadcast. A timer
 * that fires once a second counts a play once a track has run past ten seconds. Buttons in the
 * ongoing notification send action intents back to onStartCommand, which carries out the action
 * and rebuilds the notification.
 */
package com.pelratro.mmc.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.pelratro.mmc.MediaManager;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.chromecast.MessageBuilder;
import com.pelratro.mmc.chromecast.Method;
import com.pelratro.mmc.filesystem.FileUtils;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.PlaysFilter;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.Media;
import com.pelratro.mmc.persistence.model.Queue;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.Synchronize;
import com.pelratro.mmc.synchronize.request.MediaRequest;
import com.pelratro.mmc.view.activity.TVActivation;
import com.pelratro.mmc.view.fragment.Main;

import io.intercom.android.sdk.Intercom;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SongPlayer extends Service implements MyMusicCloud.ApplicationLifecycleCallbacks {
    /**
     * Values of typeBeingPlayed: NONE when nothing is loaded, MP3 for full tracks (file, stream or
     * cast), and PREVIEW for downloaded previews, whose file stop() deletes.
     */
    public static final int NONE = 0;
    public static final int MP3 = 1;
    public static final int PREVIEW = 2;

    /**
     * Action strings read by onStartCommand. The notification wires up CLOSE, SKIP_BACK, PLAY and
     * SKIP_FORWARD. REFRESH is also broadcast after nearly every state change.
     */
    public static String REPEAT = "com.pelratro.mmc.REPEAT";
    public static String SHUFFLE = "com.pelratro.mmc.SHUFFLE";
    public static String SKIP_BACK = "com.pelratro.mmc.SKIP_BACK";
    public static String SKIP_FORWARD = "com.pelratro.mmc.SKIP_FORWARD";
    public static String PLAY = "com.pelratro.mmc.PLAY";
    public static String CLOSE = "com.pelratro.mmc.CLOSE";
    public static String REFRESH = "com.pelratro.mmc.REFRESH_WIDGET";

    /**
     * Singleton built by getInstance with new. The service object that Android starts is a
     * separate object, which is why onStartCommand sends most of its state changes through
     * getInstance().
     */
    private static SongPlayer instance;

    /**
     * True only while stop() runs, and reported by isStopped.
     */
    private boolean stopped;
    private boolean paused;
    /**
     * Written by the PLAY action right after the pause toggle, so it holds the state the user
     * chose.
     */
    private boolean previousPausedState;
    private boolean downloading;
    /**
     * Lets a REFRESH action (validate true) rebuild the notification only when one is already
     * shown.
     */
    private boolean showingNotification;
    private boolean shuffle;
    private boolean repeat;
    private boolean chromecastActive;
    /**
     * Set when streaming starts in play(). While it is true the PLAY action does nothing. Here it
     * is cleared only through setBuffering.
     */
    private boolean buffering;

    private int typeBeingPlayed = NONE;

    /**
     * Given to each new Player: audioCallback for full tracks and previewCallback for previews.
     */
    private AudioCallback audioCallback;
    private PreviewCallback previewCallback;

    private StreamListener streamListener;
    private List<ProgressDownloadListener> progressListeners;
    private List<PlayerListener> playerListeners;

    /**
     * The preview download in progress. play, playPreview and stop kill it before they start
     * anything new.
     */
    private MediaRequest request;

    /**
     * Null when nothing plays locally, and always null while casting, so getAudioTime and the play
     * counter read 0 then.
     */
    private Player player;
    private LockScreenPlayer lockScreenPlayer;
    /**
     * Built once on the first notification and then reused. Each update replaces its content
     * views.
     */
    private static Notification notification;
    /**
     * Default cover images for the expanded and compact notification layouts. Their heights also
     * set the size of the cover that is requested.
     */
    private Bitmap notificationBitmap;
    private Bitmap notificationSmallBitmap;
    private Media media;
    /**
     * The last track counted by the play timer. Every new start resets it to null, so playing the
     * same track again counts once more.
     */
    private Media lastPlayed;
    private ComponentName lockScreenPlayerReceiver;
    private Timer timer;

    public SongPlayer() {
        // Runs every second on the Timer's own thread and counts a play for the track MediaManager
        // reports as current.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Audio audio = (Audio) MediaManager.getInstance().getCurrentlyPlaying();
                // A track counts once per id, and only after getAudioTimeInSeconds exceeds 10.
                // Whole seconds are cut off, so 10,999 ms gives 10 and the count waits until 11 s.
                // Later ticks see the same id in lastPlayed and skip it.
                if (audio != null && (lastPlayed == null || !audio.getId().equals(lastPlayed.getId())) && getAudioTimeInSeconds() > 10) {
                    lastPlayed = audio;
                    audio.setPlays(audio.getPlays() + 1);
                    GenericDAO.getInstance().save(audio, false);
                    MyMusicCloud.getInstance().addPlays(audio);
                    Tracker tracker = MyMusicCloud.getInstance().getTracker();
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Usage").setAction("ContentPlayed").setLabel("GooglePlay").build());
                    // The Intercom event is logged only on API 15 and above. The analytics hit
                    // above is sent on every level.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                        Intercom.client().logEvent("Content Played");
                }
            }
        };
        timer = new Timer();
        // First run after one second, then one run per second until cancel.
        timer.schedule(task, 1000, 1000);

        audioCallback = new AudioCallback(this);
        previewCallback = new PreviewCallback(this);
        playerListeners = new ArrayList<>();
        progressListeners = new ArrayList<>();

        // The casts assume these drawable resources are bitmaps.
        Drawable drawable = MyMusicCloud.getInstance().getResources().getDrawable(R.drawable.notification_album_cover);
        notificationBitmap = ((BitmapDrawable) drawable).getBitmap();
        drawable = MyMusicCloud.getInstance().getResources().getDrawable(R.drawable.notification_album_cover_small);
        notificationSmallBitmap = ((BitmapDrawable) drawable).getBitmap();
    }

    /**
     * Creates the singleton on the first call and registers it once for application pause and
     * resume callbacks.
     */
    public static SongPlayer getInstance() {
        if (instance == null) {
            instance = new SongPlayer();
            MyMusicCloud.getInstance().addApplicationLifecycleCallbacks(instance);
        }
        return instance;
    }

    @Override
    public void onApplicationPause() {
        // When the app goes to the background during playback, the notification is posted.
        // validate is false so it appears even if none is shown yet.
        if (SongPlayer.getInstance().isPlaying())
            SongPlayer.getInstance().createOrUpdatePlayerNotification(false);
    }

    /**
     * When the app comes back, the notification is hidden. Syncing and the checks after it run on
     * a separate HandlerThread, off the caller's thread, which then ends.
     */
    @Override
    public void onApplicationResume() {
        SongPlayer.getInstance().closePlayerNotification();

        final HandlerThread thread = new HandlerThread("Background");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Sends the Audio rows that PlaysFilter selects to Synchronize. This runs on the
                // background looper and not on the caller's thread.
                Synchronize.getInstance().sync(GenericDAO.getInstance().search(Audio.class, new PlaysFilter(), true), false);
                User user = (User) GenericDAO.getInstance().getUniqueResult(User.class, true);
                // For an unlimited user a local upgrade broadcast is sent on every resume.
                if (user != null && user.isUnlimited()) {
                    Intent upgradeIntent = new Intent("com.pelratro.mmc.upgrade");
                    LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(upgradeIntent);
                }
                // The TV activation screen opens only once. The "tvActivated" configuration key is
                // written before the start, so later resumes skip it.
                if (MyMusicCloud.getInstance().getTvActivated() && MyMusicCloud.getInstance().getConfiguration("tvActivated") == null) {
                    MyMusicCloud.getInstance().setConfigurationKey("tvActivated", "1");
                    Intent intent = new Intent(MyMusicCloud.getInstance(), TVActivation.class);
                    // Starting an activity from the application context needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyMusicCloud.getInstance().startActivity(intent);
                }
                // Stops the looper after this single task, so each resume does not leave a thread
                // running.
                thread.quit();
            }
        });
    }

    /**
     * Moves playback to the cast device. No local Player exists, so the play timer never counts a
     * cast track.
     */
    public void playOnChromecast(Audio audio) {
        player = null;
        paused = false;
        typeBeingPlayed = MP3;
        lastPlayed = null;
        // updateLockScreen reads this.media, so media has to be set before that call.
        media = audio;

        for (PlayerListener l : playerListeners) {
            if (l != null)
                l.started();
        }

        updateLockScreen();
        // Tells the receiver to load the track, then to hide lyrics.
        MyMusicCloud.getInstance().sendMessage(MessageBuilder.buildLoadedUserMediaMessage(audio));
        MyMusicCloud.getInstance().sendMessage(MessageBuilder.buildCustomMessage(Method.HIDE_LYRICS));
        MyMusicCloud.getInstance().sendBroadcast(new Intent(REFRESH));
    }

    /**
     * Resets the playback fields for the end of casting. Unlike stop(), it notifies no listeners
     * and sends no REFRESH.
     */
    public void stopOnChromecast() {
        chromecastActive = false;
        player = null;
        paused = false;
        typeBeingPlayed = NONE;
        media = null;
        lastPlayed = null;
    }

    /**
     * Returns true when local playback was started from a file on disk.
     */
    private boolean playingExistentFile(Media media) throws IOException {
        // Starts from the stored downloaded flag and changes it when the disk does not match.
        boolean played = media.isDownloaded();

        if (played) {
            // The flag is cleared in memory only and not saved. The method then returns false, so
            // play() streams the track.
            if (!FileUtils.isFileExist(media)) {//force download for media marked as downloaded that doesn't actually exist
                media.setDownloaded(false);
                played = false;
            } else {
                // stop() sets media to null, so the new media must be assigned after it.
                stop();
                this.media = media;
                lastPlayed = null;
                try {
                    player = new Player(media, audioCallback);
                } catch (IOException e) {
                    media.setDownloaded(false);
                    GenericDAO.getInstance().save(media, false);
                    FileUtils.deleteFile(media);
                    return false;
                }
                player.play();

                for (PlayerListener l : playerListeners) {
                    if (l != null)
                        l.started();
                }
                typeBeingPlayed = MP3;
                updateLockScreen();
                MyMusicCloud.getInstance().sendBroadcast(new Intent(REFRESH));
            }
        } else if (FileUtils.isFileExist(media)) {
            media.setDownloadable(true);
            media.setDownloaded(true);
            GenericDAO.getInstance().save(media, false);
            GenericDAO.getInstance().setClearDownloadCache(true);
            LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(new Intent("com.pelratro.mmc.downloadedOrDeleted"));
            stop();
            this.media = media;
            lastPlayed = null;
            try {
                player = new Player(media, audioCallback);
            } catch (IOException e) {
                media.setDownloaded(false);
                GenericDAO.getInstance().save(media, false);
                FileUtils.deleteFile(media);
                // The flag is now cleared and the file deleted, so this nested play() skips both
                // file branches and takes the streaming path.
                play(media);
                return false;
            }
            player.play();

            for (PlayerListener l : playerListeners) {
                if (l != null)
                    l.started();
            }
            typeBeingPlayed = MP3;
            updateLockScreen();
            MyMusicCloud.getInstance().sendBroadcast(new Intent(REFRESH));
            played = true;
        }

        return played;
    }

    /**
     * Ends local playback and any preview download, and tells listeners. It always ends with
     * stopped false and a REFRESH broadcast.
     */
    public void stop() {
        stopped = true;
        if (player != null) {
            if (player != null) {
                player.stop();
            }

            // Full tracks send stopped and finishedPlaying. Previews send the preview events
            // instead, and their temporary file is deleted.
            if (typeBeingPlayed != PREVIEW) {
                for (PlayerListener listener : playerListeners) {
                    if (listener != null) {
                        listener.stopped();
                        listener.finishedPlaying();
                    }
                }
            } else {
                for (PlayerListener listener : playerListeners) {
                    if (listener != null) {
                        listener.previewStopped();
                        listener.previewFinished();
                    }
                }
                // Must run before media is set to null below, because the file is located from
                // media.
                FileUtils.deleteFile(media);
            }
            if (lockScreenPlayer != null)
                lockScreenPlayer.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
            player = null;
            typeBeingPlayed = NONE;
            paused = false;
            media = null;
            lastPlayed = null;
        }

        // The download is killed even when no player exists. The request field keeps its value
        // afterwards.
        if (request != null) {
            request.kill();
            for (ProgressDownloadListener l : progressListeners) {
                if (l != null) {
                    l.stop();
                }
            }
        }

        stopped = false;
        MyMusicCloud.getInstance().sendBroadcast(new Intent(REFRESH));
    }

    /**
     * Starts a file that is already on disk. A preview gets previewCallback and a full track gets
     * audioCallback. The new Player starts with the previous one passed in, and only then replaces
     * the player field.
     */
    private void playFile(final Media media, boolean preview) throws IOException {
        final Player p;
        if (!preview) {
            p = new Player(media, audioCallback);
            p.play(player);
            player = p;
        } else {
            p = new Player(media, previewCallback);
            p.play(player);
            player = p;
        }

        // When the user had paused, a full track is paused straight away and listeners hear
        // paused. A preview always starts playing.
        if (isPaused() && !preview) {
            player.pause();
            for (PlayerListener l : playerListeners) {
                if (l != null)
                    l.paused();
            }
            if (lockScreenPlayer != null)
                lockScreenPlayer.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        } else {
            if (!preview) {
                for (PlayerListener l : playerListeners) {
                    if (l != null)
                        l.started();
                }
                if (lockScreenPlayer != null)
                    lockScreenPlayer.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
            } else {
                for (PlayerListener l : playerListeners) {
                    if (l != null)
                        l.previewStarted();
                }
            }
        }

        if (!preview)
            typeBeingPlayed = MP3;
        else
            typeBeingPlayed = PREVIEW;

        MyMusicCloud.getInstance().sendBroadcast(new Intent(REFRESH));
    }

    /**
     * Acts only when the value changes. Local playback pauses or resumes the Player. Casting sends
     * PAUSE or RESUME. With neither, only the flag changes. REFRESH is broadcast in every case.
     */
    public void setPaused(boolean paused) {
        if (this.paused != paused) {
            this.paused = paused;
            if (player != null) {
                try {
                    Iterator<PlayerListener> it = playerListeners.iterator();
                    if (this.paused) {
                        if (player != null) {
                            player.pause();
                        }
                        while (it.hasNext()) {
                            PlayerListener l = it.next();
                            if (l != null)
                                l.paused();
                        }
                        if (lockScreenPlayer != null)
                            lockScreenPlayer.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                    } else {
                        if (player != null) {
                            player.play();
                        }
                        while (it.hasNext()) {
                            PlayerListener l = it.next();
                            if (l != null)
                                l.started();
                        }
                        if (lockScreenPlayer != null)
                            lockScreenPlayer.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    }
                } catch (Throwable e) {

                }
            } else if (isChromecastActive()) {
                try {
                    Iterator<PlayerListener> it = playerListeners.iterator();
                    if (this.paused) {
                        while (it.hasNext()) {
                            PlayerListener l = it.next();
                            if (l != null)
                                l.paused();
                        }
                        MyMusicCloud.getInstance().sendMessage(MessageBuilder.buildCustomMessage(Method.PAUSE));
                        if (lockScreenPlayer != null)
                            lockScreenPlayer.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                    } else {
                        while (it.hasNext()) {
                            PlayerListener l = it.next();
                            if (l != null)
                                l.started();
                        }
                        MyMusicCloud.getInstance().sendMessage(MessageBuilder.buildCustomMessage(Method.RESUME));
                        if (lockScreenPlayer != null)
                            lockScreenPlayer.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    }
                } catch (Throwable e) {

                }
            }
        }
        MyMusicCloud.getInstance().sendBroadcast(new Intent(REFRESH));
    }

    /**
     * At queue position 0 the track always rewinds. Elsewhere, a time from 0 to 2 s goes to the
     * previous song and any other time rewinds. For example, at position 4 and 2 s the previous
     * song plays; at 5 s the track restarts at 0.
     */
    public void skipBack() {
        int time = getInstance().getAudioTimeInSeconds();
        if (getInstance().isChromecastActive()) {
            // When casting, the value from the channel's getDuration replaces the local time,
            // since player is null and the local time reads 0.
            time = MyMusicCloud.getInstance().getChannel().getDuration();
        }
        int currentPosition = MyMusicCloud.getInstance().getQueue().getCurrentPosition();
        if (currentPosition == 0) {
            // Has no effect while casting because player is null; the seek message does the rewind
            // there.
            getInstance().setAudioTime(0);
            if (getInstance().isChromecastActive())
                MyMusicCloud.getInstance().sendMessage(MessageBuilder.buildSeekMessage(0));
        } else if (time >= 0 && time < 3) {
            MediaManager.getInstance().playPreviousSongInQueue();
        } else {
            getInstance().setAudioTime(0);
            if (getInstance().isChromecastActive())
                MyMusicCloud.getInstance().sendMessage(MessageBuilder.buildSeekMessage(0));
        }
    }

    public void skipForward() {
        MediaManager.getInstance().playNextSongInQueue();
    }

    /**
     * Chooses how to play: on the cast device when casting, otherwise from a file on disk,
     * otherwise by streaming when online. Offline with no file, it moves to the next song in the
     * queue.
     */
    public void play(Media media) throws IOException {
        // Stops any preview download so it cannot finish and play over the new track.
        if (request != null) {
            request.kill();
        }
        if (isChromecastActive()) {
            playOnChromecast((Audio) media);
        } else {
            if (!playingExistentFile(media)) {
                if (!MyMusicCloud.getInstance().isOfflineMode()) {
                    String downloadQ = MyMusicCloud.getInstance().getConfiguration("downloadQ");
                    // With the "downloadQ" setting at "1", a streamed track is also added to the
                    // background download queue.
                    if (downloadQ != null && downloadQ.equals("1")) {
                        MediaDownloadManager.getInstance().addMediaToDownloadQueue(media);
                    }

                    // stop() clears the previous track and tells its listeners. The new media and
                    // Player are set after that.
                    buffering = true;
                    stop();
                    this.media = media;
                    lastPlayed = null;
                    request = null;
                    try {
                        // Unlike the file path, there is no play() call or started() notification
                        // here.
                        player = new Player(media, audioCallback);
                        typeBeingPlayed = MP3;
                        MyMusicCloud.getInstance().sendBroadcast(new Intent(REFRESH));
                        updateLockScreen();
                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {
                    }
                } else {
                    request = null;
                    MediaManager.getInstance().playNextSongInQueue();
                }
            }
        }
    }

    /**
     * Downloads a preview from url into the file for media, reports percent progress, then plays
     * it through playFile. It does nothing offline apart from killing an earlier download.
     */
    public void playPreview(final Media media, String url) throws IOException {
        if (request != null) {
            request.kill();
        }

        // This local request shadows the field. It is assigned to the field below so stop() and
        // play() can kill it.
        final MediaRequest request = new MediaRequest(url) {
            @Override
            protected void handleException(Exception e) {
                for (ProgressDownloadListener l : progressListeners) {
                    if (l != null) {
                        l.stop();
                    }
                }
                super.handleException(e);
            }

            @Override
            protected void readResponse(InputStream is) throws IOException {
                OutputStream out = null;
                try {
                    // shouldStop is checked before the file is touched, after it is opened, around
                    // each chunk and after closing. On each stop the progress listeners get stop
                    // and nothing plays.
                    if (shouldStop()) {
                        for (ProgressDownloadListener l : progressListeners) {
                            if (l != null) {
                                l.stop();
                            }
                        }
                        return;
                    }

                    // Removes any earlier file for this media before writing the new one.
                    FileUtils.deleteFile(media);

                    byte[] buffer = new byte[10*1024];
                    int totalWritten = 0;
                    out = new FileOutputStream(new File(FileUtils.getMediaUri(media)));

                    if (shouldStop()) {
                        for (ProgressDownloadListener l : progressListeners) {
                            if (l != null) {
                                l.stop();
                            }
                        }
                        return;
                    }

                    int size = is.read(buffer);
                    while (size != -1) {
                        if (shouldStop()) {
                            for (ProgressDownloadListener l : progressListeners) {
                                if (l != null) {
                                    l.stop();
                                }
                            }
                            return;
                        }

                        totalWritten +=size;
                        // Percent of the reported content length. For example, 500,000 of
                        // 1,000,000 bytes gives 50.
                        int percentWritten = (totalWritten * 100) / getContentLength();
                        for (ProgressDownloadListener l : progressListeners) {
                            if (l != null)
                                l.valueChanged(percentWritten);
                        }
                        out.write(buffer, 0, size);
                        out.flush();
                        if (shouldStop()) {
                            for (ProgressDownloadListener l : progressListeners) {
                                if (l != null) {
                                    l.stop();
                                }
                            }
                            return;
                        }
                        size = is.read(buffer);
                    }

                    // Closed before finished and playFile, so the file is complete when Player
                    // opens it. Setting out to null keeps the finally block from closing it twice.
                    out.close();
                    out = null;

                    if (shouldStop()) {
                        for (ProgressDownloadListener l : progressListeners) {
                            if (l != null) {
                                l.stop();
                            }
                        }
                        return;
                    }

                    for (ProgressDownloadListener l : progressListeners) {
                        if (l != null)
                            l.finished();
                    }

                    playFile(media, true);
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }
        };
        request.setTypeBeingDownloaded(MP3);

        if(!MyMusicCloud.getInstance().isOfflineMode()) {
            // stop() ends the current track before the preview's media and request take over.
            stop();
            this.media = media;
            lastPlayed = null;
            this.request = request;

            // Listeners get start before the request is sent, so progress updates always come
            // after it.
            for (ProgressDownloadListener l : progressListeners) {
                if (l != null) {
                    l.start();
                }
            }
            NetworkManager.getInstance().doRequest(request);
        }
    }

    public static Notification getNotification() {
        return notification;
    }

    public static void setNotification(Notification notification) {
        SongPlayer.notification = notification;
    }

    /**
     * In whole seconds, with milliseconds cut off. 0 when no player exists.
     */
    public int getAudioDuration() {
        return player != null ? player.getDuration() / 1000 : 0;
    }

    /**
     * In milliseconds. 0 when no player exists.
     */
    public int getAudioTime() {
        return player != null ? player.getTime() : 0;
    }//miliseconds

    public void setAudioTime(int time) {
        if (player != null)
            player.setTime(time);
    }

    /**
     * Whole seconds, cut off: 10,999 ms gives 10. The play timer and the finished-track check in
     * onStartCommand use this value.
     */
    public int getAudioTimeInSeconds() {
        return player != null ? player.getTime() / 1000 : 0;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isStopped() {
        return stopped;
    }

    public int getTypeBeingPlayed() {
        return typeBeingPlayed;
    }

    public void setTypeBeingPlayed(int typeBeingPlayed) {
        this.typeBeingPlayed = typeBeingPlayed;
    }

    public boolean isPreviousPausedState() {
        return previousPausedState;
    }

    public void setPreviousPausedState(boolean previousPausedState) {
        this.previousPausedState = previousPausedState;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /**
     * Adds each listener at most once, judged by equals.
     */
    public void addProgressDownloadListener(ProgressDownloadListener listener) {
        if (!progressListeners.contains(listener))
            progressListeners.add(listener);
    }

    public void addPlayerListener(PlayerListener listener) {
        if (!playerListeners.contains(listener))
            playerListeners.add(listener);
    }

    public void removeListener(PlayerListener listener) {
        playerListeners.remove(listener);
    }

    public void removeProgressDownloadListener(ProgressDownloadListener listener) {
        progressListeners.remove(listener);
    }

    public void clearListeners() {
        progressListeners.clear();
        playerListeners.clear();
    }

    /**
     * Returns the list itself, not a copy.
     */
    public List<PlayerListener> getPlayerListeners() {
        return playerListeners;
    }

    public StreamListener getStreamListener() {
        return streamListener;
    }

    public void setStreamListener(StreamListener streamListener) {
        this.streamListener = streamListener;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /**
     * When casting, only the paused flag counts, because player is null there. Locally there must
     * be a player that is not paused.
     */
    public boolean isPlaying() {
        boolean playing = true;
        if (isChromecastActive()) {
            if (paused)
                playing = false;
        } else if (player == null || paused) {
            playing = false;
        }
        return playing;
    }

    /**
     * The stream volume is always set. A Player that exists also gets the value Player.getVolume
     * returns.
     */
    public void setVolume(int volume) {
        if (player != null) {
            Player.setStreamVolume(volume);
            player.setVolume(Player.getVolume());
        } else {
            Player.setStreamVolume(volume);
        }
    }

    public int getPercentageVolume() {
        return Player.getPercentageVolume();
    }

    public Media getMedia() {
        return media;
    }

    public MediaRequest getRequest() {
        return request;
    }

    public boolean isBuffering() {
        return buffering;
    }

    public void setBuffering(boolean buffering) {
        this.buffering = buffering;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; control comes through start intents and getInstance.
        return null;
    }

    /**
     * Carries out notification and widget actions and refreshes the notification after each one.
     * It returns START_STICKY unless the action is CLOSE.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            String action = intent.getAction();
            Intent intentLocal;

            if (action != null) {
                // Toggles repeat on the singleton, which holds the playback state, rather than on
                // this service object.
                if (action.equals(REPEAT)) {
                    SongPlayer.getInstance().setRepeat(!SongPlayer.getInstance().isRepeat());
                    createOrUpdatePlayerNotification(false);
                    MyMusicCloud.getInstance().sendBroadcast(new Intent(REFRESH));
                } else if (action.equals(SKIP_BACK)) {
                    skipBack();
                    createOrUpdatePlayerNotification(false);
                    MyMusicCloud.getInstance().sendBroadcast(new Intent(REFRESH));
                } else if (action.equals(PLAY)) {
                    // PLAY is ignored while a stream is buffering, but the notification is still
                    // refreshed.
                    if(!SongPlayer.getInstance().isBuffering()) {
                        // A track counts as finished when time is not 0 and its whole seconds
                        // equal the duration's. For example, 215,100 ms against 215,400 ms gives
                        // 215 and 215, so the current queue position plays from the start.
                        if(SongPlayer.getInstance().getAudioTime() != 0 &&
                                SongPlayer.getInstance().getAudioTimeInSeconds() == SongPlayer.getInstance().getAudioDuration()) {
                            MediaManager.getInstance().playOffset(MyMusicCloud.getInstance().getQueue().getCurrentPosition());
                        } else {
                            Queue queue = MyMusicCloud.getInstance().getQueue();
                            // With no player but a valid queue position (0 or more), for example
                            // after a stop, the current queue entry is started again.
                            if(SongPlayer.getInstance().getPlayer() == null && queue.getCurrentPosition() > -1) {
                                MediaManager.getInstance().playOffset(queue.getCurrentPosition());
                            } else {
                                // Otherwise PLAY toggles pause, and the new state is kept as
                                // previousPausedState.
                                SongPlayer.getInstance().setPaused(!SongPlayer.getInstance().isPaused());
                                SongPlayer.getInstance().setPreviousPausedState(SongPlayer.getInstance().isPaused());
                            }
                        }
                    }
                    createOrUpdatePlayerNotification(false);
                    MyMusicCloud.getInstance().sendBroadcast(new Intent(REFRESH));
                } else if (action.equals(SKIP_FORWARD)) {
                    skipForward();
                    createOrUpdatePlayerNotification(false);
                    MyMusicCloud.getInstance().sendBroadcast(new Intent(REFRESH));
                } else if (action.equals(SHUFFLE)) {
                    // Shuffle is changed through MediaManager, using the singleton's current flag.
                    MediaManager.getInstance().setShuffleMode(!SongPlayer.getInstance().isShuffle());
                    createOrUpdatePlayerNotification(false);
                    MyMusicCloud.getInstance().sendBroadcast(new Intent(REFRESH));
                } else if (action.equals(REFRESH)) {
                    // validate true: the notification is rebuilt only if one is already shown, and
                    // is cancelled otherwise.
                    createOrUpdatePlayerNotification(true);
                } else if (action.equals(CLOSE)) {
                    // CLOSE also sends the local "com.pelratro.mmc.logout" broadcast before
                    // stopping.
                    intentLocal = new Intent("com.pelratro.mmc.logout");
                    LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(intentLocal);
                    closePlayerNotification();

                    getInstance().stop();
                    MyMusicCloud.getInstance().sendBroadcast(new Intent(REFRESH));
                    // Stops the service. START_NOT_STICKY keeps the system from starting it again
                    // after CLOSE.
                    MyMusicCloud.getInstance().stopService(new Intent(MyMusicCloud.getInstance(), SongPlayer.class));
                    return SongPlayer.START_NOT_STICKY;
                }
            }
        }
        // For any other action or a null intent, the service asks to be restarted if the system
        // kills it.
        return SongPlayer.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The callbacks were registered on the singleton, so the singleton is what gets removed.
        MyMusicCloud.getInstance().removeApplicationLifecycleCallbacks(instance);
        // The play-count timers of this service and of the instance dropped here end with them.
        timer.cancel();
        if (instance != null)
            instance.timer.cancel();
        // The next getInstance builds a new player with a new timer.
        instance = null;
        MyMusicCloud.getInstance().sendBroadcast(new Intent(REFRESH));
        closePlayerNotification();
        super.onDestroy();
    }

    public boolean isChromecastActive() {
        return chromecastActive;
    }

    public void setChromecastActive(boolean chromecastActive) {
        this.chromecastActive = chromecastActive;
    }

    public boolean isShowingNotification() {
        return showingNotification;
    }

    public void setShowingNotification(boolean showingNotification) {
        this.showingNotification = showingNotification;
    }

    /**
     * Cancels notification id 1. showingNotification keeps its value, so a later REFRESH action
     * can post the notification again.
     */
    public void closePlayerNotification() {
        NotificationManager nm = (NotificationManager) MyMusicCloud.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(1);
    }

    /**
     * Returns the singleton and not the bound service object.
     */
    public class LocalBinder extends Binder {
        SongPlayer getService() {
            return instance;
        }
    }

    /**
     * Registers the media button receiver on every call and builds the RemoteControlClient once.
     * It then fills its metadata from this.media, which must be a non-null Audio, and starts
     * loading the cover.
     */
    private void updateLockScreen() {
        AudioManager audioManager = (AudioManager) MyMusicCloud.getInstance().getSystemService(AUDIO_SERVICE);
        lockScreenPlayerReceiver = new ComponentName(MyMusicCloud.getInstance(), LockScreenPlayerReceiver.class);
        LockScreenMediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager, lockScreenPlayerReceiver);

        if (lockScreenPlayer == null) {
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(lockScreenPlayerReceiver);
            // Media button presses on the lock screen are sent as broadcasts to
            // LockScreenPlayerReceiver.
            lockScreenPlayer = new LockScreenPlayer(PendingIntent.getBroadcast(MyMusicCloud.getInstance(), 0, mediaButtonIntent, 0));
            LockScreenPlayerHelper.registerRemoteControlClient(audioManager, lockScreenPlayer);
        }

        if (lockScreenPlayer != null) {
            lockScreenPlayer.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            // Turns on previous, rewind, play, pause, stop, fast-forward and next.
            lockScreenPlayer.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_REWIND | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP | RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
        }

        Audio audio = (Audio) media;
        int height = 250;
        // getLoggedUser must be non-null when the track has an album, because its id is part of
        // the cover URL.
        final User user = MyMusicCloud.getInstance().getLoggedUser();
        String artist = "", album = "";

        if(audio.getArtist() != null)
            artist = audio.getArtist().getName();
        if(audio.getAlbum() != null)
            album = audio.getAlbum().getName();

        // The cover is requested at 250x250, and not at all for a track with no album. A cacheToken
        // parameter is added only when the album's cover change count is not 0, for example
        // "?cacheToken=3".
        if (lockScreenPlayer != null) {
            String url = audio.getAlbum() == null ? null : "https://media.example/mediaCovers/AlbumCover".concat("/").concat(audio.getAlbum().getId()).concat("/").concat(String.valueOf(height)).concat("_").concat(String.valueOf(height)).concat("_").concat(user.getId()).concat(".png").concat(audio.getAlbum().getCoverChangeCount() != 0 ? "?cacheToken=".concat(String.valueOf(audio.getAlbum().getCoverChangeCount())) : "");
            // editMetadata(true) starts from empty metadata, so the previous track's artwork is
            // cleared before the new text fields are written.
            lockScreenPlayer.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, audio.getName())
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, audio.getDuration())
                    .apply();
            lockScreenPlayer.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

            // NO_CACHE makes Picasso skip its disk cache and fetch the cover from the network.
            MyMusicCloud.getImageLoader().load(url).networkPolicy(NetworkPolicy.NO_CACHE).into(artworkTarget);
        }
    }

    /**
     * Kept in a field so it stays strongly referenced; Picasso holds targets only weakly.
     */
    private final Target artworkTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (lockScreenPlayer != null) {
                try {
                    // editMetadata(false) keeps the text fields and adds only the artwork, as a
                    // copy in ARGB_8888. If memory runs out, the lock screen is left without art.
                    lockScreenPlayer.editMetadata(false)
                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap.copy(Bitmap.Config.ARGB_8888, false))
                        .apply();
                } catch (OutOfMemoryError error) { }
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {}
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {}
    };

    /**
     * Builds or refreshes the ongoing notification, on API 11 and above only. With validate false
     * it is posted whenever a track is current. With validate true it is posted only if one is
     * already shown. With no track, or when the check fails, it is cancelled.
     */
    public void createOrUpdatePlayerNotification(boolean validate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            Context context = MyMusicCloud.getInstance();
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Audio audio = (Audio) MediaManager.getInstance().getCurrentlyPlaying();
            if (audio != null && (!validate ||
                    (validate && SongPlayer.getInstance().isShowingNotification()))) {
                Notification notification = SongPlayer.getNotification();

                // Built only on the first call. FLAG_ONGOING_EVENT keeps the user from swiping it
                // away. Later calls reuse the stored object.
                if (notification == null) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder.setSmallIcon(R.drawable.notification_icon);
                    notification = builder.build();
                    notification.flags = Notification.FLAG_ONGOING_EVENT;
                    SongPlayer.setNotification(notification);
                }

                // Compact layout: title, subtitle, the default small cover until the real cover
                // loads, and a tap on the cover that opens Main.
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.player_notification);
                rv.setTextViewText(R.id.track, audio.getName());
                rv.setTextViewText(R.id.artist, audio.getSubtitle());
                rv.setImageViewBitmap(R.id.cover, notificationSmallBitmap);

                rv.setOnClickPendingIntent(R.id.cover, PendingIntent.getActivity(context, 0,
                        new Intent(context, Main.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT));

                // Each button's PendingIntent targets this service with its own action. They all
                // use request code 0, but intents with different actions still give separate
                // PendingIntents.
                Intent intent = new Intent(context, SongPlayer.class);
                intent.setAction(SongPlayer.CLOSE);
                PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
                rv.setOnClickPendingIntent(R.id.close, pendingIntent);
                // The play button shows the pause image while isPlaying is true, and the play
                // image otherwise.
                if(SongPlayer.getInstance().isPlaying()) {
                    rv.setInt(R.id.play, "setBackgroundResource", R.drawable.pause_selected);
                } else {
                    rv.setInt(R.id.play, "setBackgroundResource", R.drawable.play_selected);
                }

                intent = new Intent(context, SongPlayer.class);
                intent.setAction(SongPlayer.SKIP_BACK);
                PendingIntent pendingIntentSkipBack = PendingIntent.getService(context, 0, intent, 0);
                rv.setOnClickPendingIntent(R.id.skipBack, pendingIntentSkipBack);

                intent = new Intent(context, SongPlayer.class);
                intent.setAction(SongPlayer.PLAY);
                PendingIntent pendingIntentPlay = PendingIntent.getService(context, 0, intent, 0);
                rv.setOnClickPendingIntent(R.id.play, pendingIntentPlay);

                intent = new Intent(context, SongPlayer.class);
                intent.setAction(SongPlayer.SKIP_FORWARD);
                PendingIntent pendingIntentSkipForward = PendingIntent.getService(context, 0, intent, 0);
                rv.setOnClickPendingIntent(R.id.skipForward, pendingIntentSkipForward);

                User user = MyMusicCloud.getInstance().getLoggedUser();
                // The requested cover size matches the default bitmap. If that bitmap is 64 px
                // tall, the URL carries 64_64.
                int height = notificationSmallBitmap.getHeight();
                String url = audio.getAlbum() == null ? null : "https://media.example/mediaCovers/AlbumCover".concat("/").concat(audio.getAlbum().getId()).concat("/").concat(String.valueOf(height)).concat("_").concat(String.valueOf(height)).concat("_").concat(user.getId()).concat(".png").concat(audio.getAlbum().getCoverChangeCount() != 0 ? "?cacheToken=".concat(String.valueOf(audio.getAlbum().getCoverChangeCount())) : "");

                // Picasso updates the notification with id 1 once the cover loads. That id must
                // match the notify and cancel calls. A track with no album gets no cover.
                if (url != null)
                    MyMusicCloud.getImageLoader().load(url).into(rv, R.id.cover, 1, notification);

                // The compact views replace any earlier ones on the reused notification.
                notification.contentView = rv;
                // On API 16 and above an expanded layout is added. It also shows the album name
                // and reuses the same button intents.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rv = new RemoteViews(context.getPackageName(), R.layout.player_notification_expanded);
                    rv.setTextViewText(R.id.track, audio.getName());
                    rv.setTextViewText(R.id.artist, audio.getSubtitle());
                    rv.setTextViewText(R.id.album, audio.getAlbum() != null ? audio.getAlbum().getName() : "");
                    rv.setImageViewBitmap(R.id.cover, notificationBitmap);

                    rv.setOnClickPendingIntent(R.id.cover, PendingIntent.getActivity(context, 0,
                            new Intent(context, Main.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                            PendingIntent.FLAG_UPDATE_CURRENT));
                    rv.setOnClickPendingIntent(R.id.close, pendingIntent);
                    if(SongPlayer.getInstance().isPlaying()) {
                        rv.setInt(R.id.play, "setBackgroundResource", R.drawable.pause_selected);
                    } else {
                        rv.setInt(R.id.play, "setBackgroundResource", R.drawable.play_selected);
                    }
                    // The expanded cover uses the larger default bitmap's height, so a second,
                    // larger cover is requested.
                    height = notificationBitmap.getHeight();
                    url = audio.getAlbum() == null ? null : "https://media.example/mediaCovers/AlbumCover".concat("/").concat(audio.getAlbum().getId()).concat("/").concat(String.valueOf(height)).concat("_").concat(String.valueOf(height)).concat("_").concat(user.getId()).concat(".png").concat(audio.getAlbum().getCoverChangeCount() != 0 ? "?cacheToken=".concat(String.valueOf(audio.getAlbum().getCoverChangeCount())) : "");

                    if (url != null)
                        MyMusicCloud.getImageLoader().load(url).into(rv, R.id.cover, 1, notification);

                    rv.setOnClickPendingIntent(R.id.skipBack, pendingIntentSkipBack);
                    rv.setOnClickPendingIntent(R.id.play, pendingIntentPlay);
                    rv.setOnClickPendingIntent(R.id.skipForward, pendingIntentSkipForward);

                    notification.bigContentView = rv;
                }

                // Id 1 matches the id that closePlayerNotification and the Picasso cover loads
                // use.
                nm.notify(1, notification);
                SongPlayer.getInstance().setShowingNotification(true);
            } else {
                // Reached with no current track, or on a validated refresh when nothing is shown;
                // both leave the notification removed.
                nm.cancel(1);
                SongPlayer.getInstance().setShowingNotification(false);
            }
        }
    }
}
