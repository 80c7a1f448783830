/*
 * Stand-in for Google Play services (common): names an API (Cast, Plus) that a GoogleApiClient is
 * built with.
 */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

	public interface ApiOptions {

		public interface HasOptions extends ApiOptions {
		}

		public interface NotRequiredOptions extends ApiOptions {
		}

		public interface Optional extends HasOptions, NotRequiredOptions {
		}
	}
}
