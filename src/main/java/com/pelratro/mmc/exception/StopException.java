package com.pelratro.mmc.exception;

/**
 * A class which represents a {@link StopException}.
 * 
 */
public class StopException extends RuntimeException {
	
	/**
	 * Unchecked, and it carries no message or cause.
	 */
	private static final long serialVersionUID = 1L;
	
	
}
