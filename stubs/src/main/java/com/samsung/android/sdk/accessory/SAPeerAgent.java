/*
 * Stand-in for the Samsung Accessory SDK: the agent on the other end, that is the watch. No watch
 * is attached unless a test makes one and hands it to SAAgent.deliverServiceConnectionRequest.
 *
 * Test hooks: getReceivedData(channelId) lists what the app sent to the watch on a channel
 * (SASocket.send), getReceivedFiles() the paths of the files it sent (SAFileTransfer.send).
 */
package com.samsung.android.sdk.accessory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SAPeerAgent {

	private final Map<Integer, List<byte[]>> receivedData = new ConcurrentHashMap<Integer, List<byte[]>>();
	private final List<String> receivedFiles = new CopyOnWriteArrayList<String>();

	/**
	 * Returns the live list, made empty on the first ask, so later sends on that channel appear in
	 * it.
	 */
	public List<byte[]> getReceivedData(int channelId) {
		List<byte[]> data = receivedData.get(channelId);
		if (data == null) {
			data = new CopyOnWriteArrayList<byte[]>();
			receivedData.put(channelId, data);
		}
		return data;
	}

	public List<String> getReceivedFiles() {
		return receivedFiles;
	}
}
