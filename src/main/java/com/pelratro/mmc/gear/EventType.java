/*
 * The three state changes passed to EventListener.onEvent callbacks.
 */
package com.pelratro.mmc.gear;

/**
 * Represents the events that are dispatched throughout the application to indicate some change of state.
 *
 */
public enum EventType {
	
	QUEUE_UPDATED,
	SYNC,
	LOGOUT

}
