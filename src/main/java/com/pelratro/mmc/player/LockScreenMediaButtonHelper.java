/*
 * A single static call that hands the receiver component to the AudioManager, so media button
 * events go to that component.
 */
package com.pelratro.mmc.player;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Makes the given receiver the one that gets the media button events.
 */
public class LockScreenMediaButtonHelper {

	public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
		audioManager.registerMediaButtonEventReceiver(receiver);
	}
}
