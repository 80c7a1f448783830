package com.pelratro.mmc.player;

/**
 * Interface that allow other object to get the different states of a player
 *
 */
public interface PlayerListener {

	/**
	 * The player started
	 */
	public void started();

	/**
	 * The preview of the start has started 
	 */
	public void previewStarted();

	/**
	 * The preview has stopped
	 */
	public void previewStopped();

	/**
	 * The reproduction has finished
	 */
	public void finishedPlaying();

	/**
	 * The preview has finished
	 */
	public void previewFinished();

	/**
	 * The player has been paused
	 */
	public void paused();

	/**
	 * The player has been stopped
	 */
	public void stopped();
	
}
