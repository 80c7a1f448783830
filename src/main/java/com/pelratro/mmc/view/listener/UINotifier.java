package com.pelratro.mmc.view.listener;

/**
 * The meaning of the reload flag is left to each implementer of notifyUI.
 */
public interface UINotifier {
	
	/** Used to rebuild associated view. */
	public void notifyUI(boolean reload);

}
