/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): an SDK error. The stand-in throws none.
 */
package com.gracenote.gnsdk;

public class GnException extends Exception {

	private final long errorCode;

	GnException(long errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public long errorCode() {
		return errorCode;
	}
}
