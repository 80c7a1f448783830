/*
 * Reacts only to ACTION_SCREEN_ON; screen off and any other action are ignored.
 */
package com.pelratro.mmc.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelratro.mmc.player.SongPlayer;

/**
 * Registered by MyMusicCloud for screen on and off. When the screen comes on, the player widget is
 * told to redraw, so it shows the current song at once.
 */
public class ScreenReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			// Sent through the context's global broadcast rather than LocalBroadcastManager, so
			// any receiver registered for SongPlayer.REFRESH gets it.
			context.sendBroadcast(new Intent(SongPlayer.REFRESH));
		}
	}
}
