/*
 * Runs the end-of-song step for SongPlayer: unless the player is downloading or stopped, it tells
 * every non-null listener the song finished, clears the type being played, moves to the next
 * queued song or stops the player when none is available, then starts the SongPlayer service with
 * REFRESH.
 */
package com.pelratro.mmc.player;

import android.content.Intent;

import com.pelratro.mmc.MediaManager;
import com.pelratro.mmc.MyMusicCloud;

import java.util.Iterator;

class AudioCallback implements Runnable {
    private SongPlayer player;

    public AudioCallback(SongPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        // Nothing to do while downloading or once the player was stopped.
        if (!player.isDownloading() && !player.isStopped()) {
            Iterator<PlayerListener> iterator = player.getPlayerListeners().iterator();
            while (iterator.hasNext()) {
                PlayerListener listener = iterator.next();
                if (listener != null) {
                    listener.finishedPlaying();
                }
            }
            player.setTypeBeingPlayed(SongPlayer.NONE);
            if (!MediaManager.getInstance().playNextSongInQueue()) {
                player.stop();
            }
            // The refresh is sent whether a next song started or the player was stopped.
            Intent intent = new Intent(MyMusicCloud.getInstance(), SongPlayer.class);
            intent.setAction(SongPlayer.REFRESH);
            MyMusicCloud.getInstance().startService(intent);
        }
    }
}
