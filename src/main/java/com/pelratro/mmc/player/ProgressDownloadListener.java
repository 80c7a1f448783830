/*
 * Callbacks for one media download: start, changing progress value, stop and finish.
 */
package com.pelratro.mmc.player;

/**
 * Listener interface that is used to monitor the progress of the download of the media
 * 
 *
 */
public interface ProgressDownloadListener {
	public void valueChanged(int value);
	public void start();
	public void stop();
	public void finished();
}
