/*
 * Stand-in for Google Play services (common): the status of a call; codes of 0 and below are
 * success, as in the library.
 */
package com.google.android.gms.common.api;

public final class Status implements Result {

	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isSuccess() {
		return statusCode <= 0;
	}

	@Override
	public Status getStatus() {
		return this;
	}
}
