/*
 * A subclass with only a constructor, which passes the PendingIntent to RemoteControlClient; all
 * of its behaviour comes from the platform class.
 */
package com.pelratro.mmc.player;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * The lock-screen controls of SongPlayer. Media buttons pressed there are sent through the given
 * PendingIntent, which targets LockScreenPlayerReceiver.
 */
public class LockScreenPlayer extends RemoteControlClient {

	public LockScreenPlayer(PendingIntent mediaButtonIntent) {
		super(mediaButtonIntent);
	}
}
