/*
 * One static call that forwards the given client to AudioManager.registerRemoteControlClient, with
 * no checks and no state.
 */
package com.pelratro.mmc.player;

import android.media.AudioManager;

/**
 * Registers the lock-screen controls with the audio manager.
 */
public class LockScreenPlayerHelper {

	public static void registerRemoteControlClient(AudioManager audioManager, LockScreenPlayer lockScreenPlayer) {
		audioManager.registerRemoteControlClient(lockScreenPlayer);
	}
}
