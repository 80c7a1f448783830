package com.pelratro.mmc.view.listener;

/**
 * Carries no result, so each implementer must know which task it is waiting on.
 */
public interface CompletionListener {
	
	/** Called when some task is completed. */
	public void completed();

}
