/*
 * Bridges a paired accessory peer and a local Android application through the Samsung Accessory
 * SDK. The peer connects through the agent callbacks, and the app binds to get a Messenger; it
 * must register a reply Messenger before it can receive anything. Strings from the app are
 * forwarded to the peer, either as bytes on a channel or, for JSON naming a cover or file type
 * with a path, as a file transfer. Bytes from the peer on either channel go back to the app, and
 * the peer gets a JSON error if no app is registered. The connection, messenger and bound fields
 * are the shared state that every callback reads and resets.
 */
package com.pelratro.mmc.gear.s2.provider;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;
import com.samsung.android.sdk.accessoryfiletransfer.SAft;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectorService extends SAAgent {

	/**
	 * Holds the service only weakly, so queued messages do not keep a destroyed service alive; a
	 * message that arrives after collection is dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<ConnectorService> service;

		IncomingHandler(ConnectorService service) {
			this.service = new WeakReference<ConnectorService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			ConnectorService service = this.service.get();
			if (service != null) {
				service.handleMessage(msg);
			}
		}
	}

	/**
	 * Message codes for the bound client: 1, 2 and 3 are handled in handleMessage, while 4 is only
	 * ever sent to the app.
	 */
	private static final int MSG_REGISTER_CLIENT = 1;
	private static final int MSG_UNREGISTER_CLIENT = 2;
	private static final int MSG_TO_PROVIDER = 3;
	private static final int MSG_TO_APPLICATION = 4;
	private static final String DATA = "data";
	/**
	 * Data to the peer always goes out on CHANNEL_ID, while incoming data on either channel is
	 * relayed to the app in the same way.
	 */
	private static final int CHANNEL_ID = 104;
	private static final int CHANNEL_COVER_ID = 107;
	private boolean bound = false;
	private Messenger messenger = null;
	/**
	 * Its binder is what onBind returns; the no-argument Handler uses the looper of the thread
	 * that constructs the service, so client messages run on that thread.
	 */
	private final Messenger binder = new Messenger(new IncomingHandler(this));
	private ConnectorServiceConnection connection = null;
	/**
	 * Created lazily on the first successful connection and keyed by the 8-bit id from
	 * onServiceConnectionResponse.
	 */
	private HashMap<Integer, ConnectorServiceConnection> connectionsMap = null;
	private SAFileTransfer fileTransfer = null;
	private SAFileTransfer.EventListener eventListener;

	public final static int TYPE_CONNECTION_STATUS = 0;
	public static final int TYPE_ERROR = 1;
	public static final String COVER_MESSAGE_TYPE = "COVER_MESSAGE_TYPE";
	public static final String FILE_MESSAGE_TYPE = "FILE_MESSAGE_TYPE";

	private static final String TAG = ConnectorService.class.getSimpleName();

	public class ConnectorServiceConnection extends SASocket {
		private int connectionId;

		public ConnectorServiceConnection() {
			super(ConnectorServiceConnection.class.getName());
		}

		@Override
		public void onError(int channelId, String errorString, int error) {
			Log.d(TAG, String.format("Connection is not alive. Error: %s (%d)", errorString, error));
		}

		@Override
		public void onReceive(int channelId, byte[] bytes) {
			// Decodes with the platform default charset, the same one used by getBytes in
			// sendMessageToConsumer.
			String data = new String(bytes);
			Log.d(TAG, String.format("Provider.onReceive: channelId: %d, data: %s", channelId, data));
			if (channelId == CHANNEL_ID) {
				if (!sendMessageToApplication(data)) {
					Log.d(TAG, "Failed sending data to MyMusicCloud application.");

					// The error JSON has no messageType, so sendMessageToConsumer sends it as
					// plain bytes on CHANNEL_ID.
					sendMessageToConsumer(buildErrorObjectForGearWatch("Failed sending data to MyMusicCloud application.").toString());
				}
			} else if (channelId == CHANNEL_COVER_ID) {
				if (!sendMessageToApplication(data)) {
					Log.d(TAG, "Failed sending data to MyMusicCloud application.");

					sendMessageToConsumer(buildErrorObjectForGearWatch("Failed sending data to MyMusicCloud application.").toString());
				}
			}

		}

		@Override
		protected void onServiceConnectionLost(int reason) {
			switch (reason) {
			case SASocket.CONNECTION_LOST_DEVICE_DETACHED:
				Log.d(TAG, "onServiceConnectionLost: CONNECTION_LOST_DEVICE_DETACHED");
				break;
			case SASocket.CONNECTION_LOST_RETRANSMISSION_FAILED:
				Log.d(TAG, "onServiceConnectionLost: CONNECTION_LOST_RETRANSMISSION_FAILED");
				break;
			case SASocket.CONNECTION_LOST_PEER_DISCONNECTED:
				Log.d(TAG, "onServiceConnectionLost: CONNECTION_LOST_PEER_DISCONNECTED");
				break;
			case SASocket.CONNECTION_LOST_UNKNOWN_REASON:
				Log.d(TAG, "onServiceConnectionLost: CONNECTION_LOST_UNKNOWN_REASON");
				break;
			case SASocket.ERROR_FATAL:
				Log.d(TAG, "onServiceConnectionLost: ERROR_FATAL");
				break;
			default:
				Log.d(TAG, String.format("onServiceConnectionLost: Unknown result: (%d)", reason));
				break;
			}

			// Clears the shared connection whichever socket was lost, then tells the app it is
			// disconnected, which only works if the app is registered.
			connection = null;
			sendMessageToApplication(buildConnectionStatusObjectForGearWatch(false).toString());
			if (connectionsMap != null) {
				connectionsMap.remove(connectionId);
			}
		}

	}

	/**
	 * Runs on the handler thread for each message from the bound app.
	 */
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// ---Application sent to Consumer through Provider
		case MSG_TO_PROVIDER:
			Bundle bundle = msg.getData();
			// A missing key yields null, which sendMessageToConsumer rejects by returning false.
			String data = bundle.getString(DATA);
			sendMessageToConsumer(data);
			break;
		// ---Application sent to ConnectorService as Messenger handler
		case MSG_REGISTER_CLIENT:
			// Stores the app's reply channel; if a peer is already connected, the app is told at
			// once instead of waiting for the next connection event.
			messenger = msg.replyTo;
			bound = true;
			if (connection != null) {
				sendMessageToApplication(buildConnectionStatusObjectForGearWatch(true).toString());
			}
			break;
		// ---Application asked Provider to unregister the ConnectorService
		// delivering of the messages
		case MSG_UNREGISTER_CLIENT:
			messenger = null;
			bound = false;
			break;
		}
	}

	public ConnectorService() {
		// Registers the socket class, so the SDK creates a ConnectorServiceConnection for each
		// accepted connection.
		super(TAG, ConnectorServiceConnection.class);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");

		SA accessory = new SA();
		try {
			// An unsupported SDK is only logged and setup continues; any other failure stops the
			// service.
			accessory.initialize(this);
			Intent service = new Intent("com.pelratro.mmc.gear.ConnectorService");
			startService(service);
		} catch (SsdkUnsupportedException e) {
			// Error Handling
			Log.d(TAG, "", e);
		} catch (Exception e) {
			Log.d(TAG, "Cannot initialize SAccessory package.", e);
			stopSelf();
		}

		// On a successful transfer the local file is deleted, so files handed over by path are
		// removed once they reach the peer; failed transfers leave the file in place.
		eventListener = new SAFileTransfer.EventListener() {
			@Override
			public void onCancelAllCompleted(int errorCode) {
			}

			@Override
			public void onProgressChanged(int id, int progress) {
				Log.d(TAG, "onTransferProgress: " + progress + " transId: " + id);
			}

			@Override
			public void onTransferCompleted(int id, String filePath, int errorCode) {
				Log.d(TAG, "onTransferComplete -> id: " + id + " fileName: " + filePath + " errorCode: " + errorCode);

				if (errorCode == SAFileTransfer.ERROR_NONE) {
					File f = new File(filePath);
					if (f.exists()) {
						f.delete();
					}
				}
			}

			@Override
			public void onTransferRequested(int id, String fileName) {
				Log.d(TAG, "onTransferRequested -> id: " + id + " fileName: " + fileName);
			}
		};

		SAft accessoryFileTransfer = new SAft();
		try {
			// If this fails or is unsupported, onCreate returns early and fileTransfer stays null.
			accessoryFileTransfer.initialize(this);
		} catch (SsdkUnsupportedException e) {
			return;
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), "Cannot initialize, ConnectorService", Toast.LENGTH_SHORT).show();
			return;
		}

		fileTransfer = new SAFileTransfer(this, eventListener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder.getBinder();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onServiceConnectionRequested(SAPeerAgent agent) {
		// Accepts every request without inspecting the peer agent.
		acceptServiceConnectionRequest(agent);
	}

	@Override
	protected void onFindPeerAgentResponse(SAPeerAgent agent, int result) {
		Log.d(TAG, String.format("onFindPeerAgentResponse: result: (%d)", result));
	}

	/**
	 * Yields {"type":0,"connection":true|false}; a put failure is only logged, so a partial object
	 * may be returned.
	 */
	private JSONObject buildConnectionStatusObjectForGearWatch(boolean connectionStatus) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("type", TYPE_CONNECTION_STATUS);
			jsonObject.put("connection", connectionStatus);
		} catch (JSONException e) {
			Log.d(TAG, "", e);
		}

		return jsonObject;
	}

	/**
	 * Yields {"type":1,"error":message}.
	 */
	private JSONObject buildErrorObjectForGearWatch(String error) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("type", TYPE_ERROR);
			jsonObject.put("error", error);
		} catch (JSONException e) {
			Log.d(TAG, "", e);
		}

		return jsonObject;
	}

	@Override
	protected void onServiceConnectionResponse(SASocket socket, int result) {
		if (result == CONNECTION_SUCCESS) {
			if (socket != null) {
				connection = (ConnectorServiceConnection) socket;
				if (connectionsMap == null) {
					connectionsMap = new HashMap<Integer, ConnectorServiceConnection>();
				}
				// Keeps the low 8 bits of the clock, giving 0 to 255; at 1000 ms, 1000 & 255 =
				// 232. An equal id replaces the earlier entry in connectionsMap.
				connection.connectionId = (int) (System.currentTimeMillis() & 255);
				connectionsMap.put(connection.connectionId, connection);
				Toast.makeText(getBaseContext(), "Connection estabilished", Toast.LENGTH_LONG).show();
				sendMessageToApplication(buildConnectionStatusObjectForGearWatch(true).toString());
			}
		} else if (result == CONNECTION_ALREADY_EXIST) {
			Log.d(TAG, "onServiceConnectionResponse: CONNECTION_ALREADY_EXIST");
			sendMessageToApplication(buildConnectionStatusObjectForGearWatch(true).toString());
		} else if (result == CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE) {
			Log.d(TAG, "onServiceConnectionResponse: CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE");
		} else if (result == CONNECTION_FAILURE_PEERAGENT_REJECTED) {
			Log.d(TAG, "onServiceConnectionResponse: CONNECTION_FAILURE_PEERAGENT_REJECTED");
		} else if (result == CONNECTION_FAILURE_DEVICE_UNREACHABLE) {
			Log.d(TAG, "onServiceConnectionResponse: CONNECTION_FAILURE_DEVICE_UNREACHABLE");
		} else if (result == CONNECTION_FAILURE_NETWORK) {
			Log.d(TAG, "onServiceConnectionResponse: CONNECTION_FAILURE_NETWORK");
		} else if (result == CONNECTION_FAILURE_INVALID_PEERAGENT) {
			Log.d(TAG, "onServiceConnectionResponse: CONNECTION_FAILURE_INVALID_PEERAGENT");
		} else {
			Log.d(TAG, String.format("onServiceConnectionResponse: Unknown result: (%d)", result));
		}

	}

	/**
	 * Delivers only while a client is registered; returns false when none is registered or when
	 * send throws RemoteException.
	 */
	private boolean sendMessageToApplication(String data) {
		boolean result = false;

		if (messenger != null && bound) {
			Bundle bundle = new Bundle(1);
			bundle.putString(DATA, data);
			Message message = Message.obtain(null, MSG_TO_APPLICATION, 0, 0);
			message.setData(bundle);
			try {
				messenger.send(message);
				result = true;
				Log.d(TAG, "Message to application sent.");
			} catch (RemoteException e) {
				Log.d(TAG, "", e);
			}
		}

		return result;

	}

	/**
	 * Returns false for null or blank input, or when no peer is connected; otherwise true unless
	 * the socket send throws IOException.
	 */
	public boolean sendMessageToConsumer(String data) {
		boolean result = false;

		if (data == null || data.trim().equals("")) {
			return result;
		}

		if (connection != null && data != null) {
			result = true;
			String filePath = null;

			try {
				// Text that is not a JSON object goes to the JSONException handler before
				// connection.send, so it is not sent, yet true is returned.
				JSONObject dataJSON = new JSONObject(data);
				// A missing or null messageType means the whole string is sent as bytes.
				if (!dataJSON.isNull("messageType")) {
					String messageType = dataJSON.getString("messageType");
					if (messageType.equals(COVER_MESSAGE_TYPE) || messageType.equals(FILE_MESSAGE_TYPE)) {
						// A missing path throws JSONException, so nothing is sent.
						filePath = dataJSON.getString("path");

						// The literal text "null" counts as no path, and the JSON itself then goes
						// out on CHANNEL_ID.
						if (filePath == null || filePath.equals("null")) {

						} else {
							try {
								// Transfers only an existing file; either way the method returns
								// true and the JSON is not sent on the channel.
								if (new File(filePath).exists()) {
									fileTransfer.send(connection.getConnectedPeerAgent(), filePath);
								}
							} catch (Throwable e) {
								Log.d(TAG, "Wrong file path: " + filePath);
							}

							return result;

						}
					}
				}

				connection.send(CHANNEL_ID, data.getBytes());
			} catch (JSONException e) {
				Log.d(TAG, "", e);
			} catch (IOException e) {
				Log.d(TAG, "", e);
				// Only a failed socket send turns the result back to false.
				result = false;
			}

		}

		return result;

	}

}
