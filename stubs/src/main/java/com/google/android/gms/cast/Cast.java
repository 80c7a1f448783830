/*
 * Stand-in for Google Play services Cast (v2 sender API): Cast.API, Cast.CastApi and their types.
 * The receiver is the stand-in device on the stand-in media route: launching the receiver app
 * succeeds, and the messages the app sends are kept in order, not played.
 *
 * Test hooks: getSentMessages() lists what the app sent (a live list a test may clear), and
 * receiveMessage(namespace, message) delivers a message from the receiver to the callback the app
 * set for that namespace.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Cast {

	public static final Api<CastOptions> API = new Api<CastOptions>();

	public static final CastApi CastApi = new CastApi() {

		@Override
		public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning) {
			return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {

				@Override
				public Status getStatus() {
					return new Status(0);
				}

				@Override
				public String getSessionId() {
					// Every launch gets this same fixed session id and an empty application
					// status, where the library reports the receiver's.
					return "stand-in-session";
				}

				@Override
				public String getApplicationStatus() {
					return "";
				}

				@Override
				public boolean getWasLaunched() {
					return true;
				}
			});
		}

		@Override
		public PendingResult<Status> stopApplication(GoogleApiClient client) {
			return new PendingResult<Status>(new Status(0));
		}

		@Override
		public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException {
			channels.put(namespace, callbacks);
		}

		@Override
		public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
			channels.remove(namespace);
		}

		@Override
		public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
			// Only the text is kept: the namespace is dropped, and the message is recorded whether
			// or not a receiver app was launched.
			sentMessages.add(message);
			return new PendingResult<Status>(new Status(0));
		}

		@Override
		public void setVolume(GoogleApiClient client, double volume) throws IOException {
		}
	};

	private static final List<String> sentMessages = new CopyOnWriteArrayList<String>();
	private static final Map<String, MessageReceivedCallback> channels = new ConcurrentHashMap<String, MessageReceivedCallback>();
	private static volatile CastDevice device;

	/**
	 * Test hook: the messages the app sent to the receiver, oldest first.
	 */
	public static List<String> getSentMessages() {
		return sentMessages;
	}

	/**
	 * Test hook: the receiver sends a message on a namespace; dropped if the app set no callback
	 * for it.
	 */
	public static void receiveMessage(String namespace, String message) {
		MessageReceivedCallback callback = channels.get(namespace);
		if (callback != null) {
			callback.onMessageReceived(device, namespace, message);
		}
	}

	public interface CastApi {

		PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning);

		PendingResult<Status> stopApplication(GoogleApiClient client);

		void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException;

		void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException;

		PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message);

		void setVolume(GoogleApiClient client, double volume) throws IOException;
	}

	public interface ApplicationConnectionResult extends Result {

		String getSessionId();

		String getApplicationStatus();

		boolean getWasLaunched();
	}

	public interface MessageReceivedCallback {

		void onMessageReceived(CastDevice castDevice, String namespace, String message);
	}

	public static class Listener {

		public void onApplicationStatusChanged() {
		}

		public void onVolumeChanged() {
		}

		public void onApplicationDisconnected(int statusCode) {
		}
	}

	public static final class CastOptions implements Api.ApiOptions.HasOptions {

		public static Builder builder(CastDevice castDevice, Listener castListener) {
			// The listener is dropped, so no status, volume or disconnect callback ever reaches
			// the app.
			return new Builder(castDevice);
		}

		public static final class Builder {

			private final CastDevice castDevice;

			private Builder(CastDevice castDevice) {
				this.castDevice = castDevice;
			}

			/**
			 * The stand-in has one receiver: the device of the last options built is the one the
			 * receiver's messages come from.
			 */
			public CastOptions build() {
				device = castDevice;
				return new CastOptions();
			}
		}
	}
}
