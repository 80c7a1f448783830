/*
 * Stand-in for Google Play services (common): GoogleApiClient. There is no Play services app to
 * bind to; connect() always succeeds and reports onConnected, posted to the calling thread's
 * looper as the library does (or at once on a thread without one). What the connected APIs then
 * give is up to their own stand-ins: Plus yields no account, Cast talks to the stand-in device.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {

		int CAUSE_SERVICE_DISCONNECTED = 1;

		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {

		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {

		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
		}

		public Builder(Context context, ConnectionCallbacks connectedListener, OnConnectionFailedListener connectionFailedListener) {
			callbacks.add(connectedListener);
		}

		/**
		 * Records nothing here, unlike the library, which connects each added API; no API, scope
		 * or failure listener changes what connect() does.
		 */
		public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
			return this;
		}

		public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		/**
		 * The stand-in client never fails to connect, so the listener is never called.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(callbacks);
		}
	}

	private final List<ConnectionCallbacks> callbacks;
	private volatile boolean connecting;
	private volatile boolean connected;

	private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
		this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
	}

	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		Runnable onConnected = new Runnable() {
			@Override
			public void run() {
				if (!connecting) {
					return;
				}
				connecting = false;
				connected = true;
				for (ConnectionCallbacks callback : callbacks) {
					callback.onConnected(null);
				}
			}
		};
		// On a thread with no looper onConnected runs inline, so connected is already true and
		// every callback has run when connect() returns.
		if (Looper.myLooper() != null) {
			new Handler().post(onConnected);
		} else {
			onConnected.run();
		}
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}
}
