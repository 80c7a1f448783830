package com.pelratro.mmc.gear;

/**
 * Listener of 'events' that are dispatched throughout the application.
 *
 */
public interface EventListener {

	/**
	 * Called when an event is dispatched.
	 * 
	 * @param event Event.
	 */
	void onEvent(EventType event);
	
}
