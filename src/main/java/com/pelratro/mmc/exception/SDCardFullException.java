package com.pelratro.mmc.exception;

/**
 * A class which represents an {@link SDCardFullException}.
 * 
 */
public class SDCardFullException extends Exception {

	/**
	 * Checked, so callers must catch or declare it. It carries no message.
	 */
	private static final long serialVersionUID = 1L;
	
}
