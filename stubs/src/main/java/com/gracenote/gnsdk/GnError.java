/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): the error a query completes with; code 0 is none.
 */
package com.gracenote.gnsdk;

public class GnError {

	private final long errorCode;
	private final boolean cancelled;

	GnError(long errorCode, boolean cancelled) {
		this.errorCode = errorCode;
		this.cancelled = cancelled;
	}

	public long errorCode() {
		return errorCode;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public static boolean isErrorEqual(long errorCode, long sdkErrorCode) {
		return errorCode == sdkErrorCode;
	}
}
