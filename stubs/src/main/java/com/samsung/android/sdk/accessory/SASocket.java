/*
 * Stand-in for the Samsung Accessory SDK: a service connection with a peer agent (the watch).
 * What the app sends goes to the peer (see SAPeerAgent.getReceivedData); data from the watch
 * arrives when a test calls onReceive, as the framework would.
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {

	public static final int CONNECTION_LOST_UNKNOWN_REASON = 0;
	public static final int CONNECTION_LOST_PEER_DISCONNECTED = 1;
	public static final int CONNECTION_LOST_DEVICE_DETACHED = 2;
	public static final int CONNECTION_LOST_RETRANSMISSION_FAILED = 3;
	public static final int ERROR_FATAL = 2048;

	SAPeerAgent peerAgent;

	protected SASocket(String name) {
	}

	public SAPeerAgent getConnectedPeerAgent() {
		return peerAgent;
	}

	public void send(int channelId, byte[] data) throws IOException {
		if (peerAgent == null) {
			throw new IOException("Not connected");
		}
		// The array is kept as given, not copied, so changing it after send changes what the peer
		// shows.
		peerAgent.getReceivedData(channelId).add(data);
	}

	public abstract void onError(int channelId, String errorMessage, int errorCode);

	public abstract void onReceive(int channelId, byte[] data);

	protected abstract void onServiceConnectionLost(int reason);
}
