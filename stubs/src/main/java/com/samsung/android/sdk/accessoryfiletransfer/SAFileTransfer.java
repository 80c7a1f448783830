/*
 * Stand-in for the Samsung Accessory File Transfer SDK: sends a file to a peer agent (the watch).
 * The peer keeps the file's path (SAPeerAgent.getReceivedFiles) and the transfer completes at
 * once with ERROR_NONE.
 */
package com.samsung.android.sdk.accessoryfiletransfer;

import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;

public class SAFileTransfer {

	public static final int ERROR_NONE = 0;

	private final EventListener listener;
	private int lastTransactionId;

	public SAFileTransfer(SAAgent agent, EventListener listener) {
		this.listener = listener;
	}

	public int send(SAPeerAgent peerAgent, String fileUri) {
		int transactionId = ++lastTransactionId;
		peerAgent.getReceivedFiles().add(fileUri);
		// Completes inline before send returns, so the listener gets the transaction ID before the
		// caller does.
		listener.onTransferCompleted(transactionId, fileUri, ERROR_NONE);
		return transactionId;
	}

	public interface EventListener {

		void onTransferRequested(int transactionId, String fileName);

		void onProgressChanged(int transactionId, int progress);

		void onTransferCompleted(int transactionId, String fileUri, int errorCode);

		void onCancelAllCompleted(int errorCode);
	}
}
