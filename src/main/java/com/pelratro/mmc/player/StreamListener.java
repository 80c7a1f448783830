/*
 * Called by Player: streamStarted before buffering, buffering with the percentage, streamFinished
 * once prepared, failed or stopped.
 */
package com.pelratro.mmc.player;

/**
 * Listener interface that is used to monitor the progress of the download of a streamed media
 *
 */
public interface StreamListener {
	void streamStarted();
	void streamFinished();
	void buffering(int value);
}
