package com.pelratro.mmc.view.listener;

/**
 * A single-method callback that receives the incoming message as a plain string.
 */
public interface MessageListener {

	/**
	 * Called when a message is received.
	 * 
	 * @param message the received message
	 */
	public void onReceive(final String message);

}
