/*
 * Runs when a preview finishes playing: tells each non-null SongPlayer listener previewFinished,
 * then deletes the previewed media's file.
 */
package com.pelratro.mmc.player;

import com.pelratro.mmc.filesystem.FileUtils;

/**
 * Class to receive the callback from the player when the preview has finished playing
 *
 */
class PreviewCallback implements Runnable {

	private SongPlayer player;

	public PreviewCallback(SongPlayer player) {
		this.player = player;
	}

	@Override
	public void run() {
		for (PlayerListener l : player.getPlayerListeners())
			if (l != null)
				l.previewFinished();
		
		FileUtils.deleteFile(player.getMedia());
	}

}
