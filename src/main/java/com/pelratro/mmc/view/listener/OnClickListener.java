package com.pelratro.mmc.view.listener;

/**
 * This is not Android's View.OnClickListener; its onClick takes no view argument.
 */
public interface OnClickListener {
	
	/** Called when the click action is executed. */
	public void onClick();

}
