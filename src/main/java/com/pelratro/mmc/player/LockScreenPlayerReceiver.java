/*
 * Translates system audio broadcasts into SongPlayer actions. An audio-becoming-noisy broadcast
 * stops playback only if something is playing; media button presses skip forward, skip back or
 * toggle pause. Each action that changes the player is followed by starting the SongPlayer service
 * with REFRESH, while unmatched keys and key releases do nothing.
 */
package com.pelratro.mmc.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.pelratro.mmc.MyMusicCloud;

public class LockScreenPlayerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(
				AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			if (SongPlayer.getInstance().isPlaying()) {
				SongPlayer.getInstance().stop();
				Intent refresh = new Intent(MyMusicCloud.getInstance(),
						SongPlayer.class);
				refresh.setAction(SongPlayer.REFRESH);
				MyMusicCloud.getInstance().startService(refresh);
			}
		} else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
			KeyEvent event = (KeyEvent) intent.getExtras().get(
					Intent.EXTRA_KEY_EVENT);
			// A button press arrives as a down and an up event; acting only on ACTION_DOWN makes
			// each press take effect once.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					SongPlayer.getInstance().skipForward();
					Intent next = new Intent(MyMusicCloud.getInstance(),
							SongPlayer.class);
					next.setAction(SongPlayer.REFRESH);
					MyMusicCloud.getInstance().startService(next);
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					SongPlayer.getInstance().skipBack();
					Intent back = new Intent(MyMusicCloud.getInstance(),
							SongPlayer.class);
					back.setAction(SongPlayer.REFRESH);
					MyMusicCloud.getInstance().startService(back);
					break;
				// All four keys toggle, so PLAY while already playing pauses, and PAUSE while
				// paused resumes.
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY:
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					SongPlayer.getInstance().setPaused(
							!SongPlayer.getInstance().isPaused());
					Intent playPause = new Intent(MyMusicCloud.getInstance(),
							SongPlayer.class);
					playPause.setAction(SongPlayer.REFRESH);
					MyMusicCloud.getInstance().startService(playPause);
					break;
				}
			}
		}
	}
}
