package com.pelratro.mmc.view.listener;

/**
 * Back-action callback; PreviewLoader uses it to cancel a pending preview request.
 */
public interface OnBackListener {
	
	/** Called when the back action is executed. */
	public void onBack();

}
