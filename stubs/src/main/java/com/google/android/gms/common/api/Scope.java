/*
 * Stand-in for Google Play services (common): an OAuth scope asked for by a GoogleApiClient.
 */
package com.google.android.gms.common.api;

public final class Scope {

	/**
	 * The URI is dropped here, while the library's Scope keeps it.
	 */
	public Scope(String scopeUri) {
	}
}
