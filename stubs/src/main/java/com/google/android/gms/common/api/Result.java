/*
 * Stand-in for Google Play services (common): the result of a call made through a
 * GoogleApiClient.
 */
package com.google.android.gms.common.api;

public interface Result {

	Status getStatus();
}
