package com.pelratro.mmc.exception;

/**
 * A class which represents a {@link PersistenceException}.
 * 
 */
public class PersistenceException extends Exception {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The wrapped failure is kept in this field and returned by getCause. The message stays unset.
	 */
	private Throwable cause;
	
	public PersistenceException(Throwable cause) {
		this.cause = cause;
	}

	@Override
	public Throwable getCause() {
		return this.cause;
	}
}
