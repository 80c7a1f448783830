/*
 * Stand-in for the Samsung Accessory SDK: the service that accessory peers (watches) connect to.
 * No watch is attached unless a test attaches one.
 *
 * Test hook: deliverServiceConnectionRequest(peer) does the framework's part when a watch asks to
 * connect: it calls onServiceConnectionRequested; if the agent accepts, it makes the agent's
 * socket class, joins it to the peer, reports onServiceConnectionResponse(socket,
 * CONNECTION_SUCCESS) and returns the socket (null if not accepted). getRunningAgent(class) is the
 * framework's look-up of the agent service that is running (created and not yet destroyed), the one
 * a watch's request goes to.
 */
package com.samsung.android.sdk.accessory;

import android.app.Service;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SAAgent extends Service {

	public static final int CONNECTION_SUCCESS = 0;
	public static final int CONNECTION_ALREADY_EXIST = 1;
	public static final int CONNECTION_FAILURE_DEVICE_UNREACHABLE = 2;
	public static final int CONNECTION_FAILURE_INVALID_PEERAGENT = 3;
	public static final int CONNECTION_FAILURE_NETWORK = 4;
	public static final int CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE = 5;
	public static final int CONNECTION_FAILURE_PEERAGENT_REJECTED = 6;

	private static final Map<Class<?>, SAAgent> running = new ConcurrentHashMap<Class<?>, SAAgent>();

	private final Class<? extends SASocket> socketClass;
	private SASocket acceptedSocket;

	protected SAAgent(String name, Class<? extends SASocket> socketClass) {
		this.socketClass = socketClass;
	}

	public static <T extends SAAgent> T getRunningAgent(Class<T> agentClass) {
		return agentClass.cast(running.get(agentClass));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running.put(getClass(), this);
	}

	@Override
	public void onDestroy() {
		// Removes the entry only if it still maps to this instance, so a newer agent of the same
		// class stays registered.
		running.remove(getClass(), this);
		super.onDestroy();
	}

	public SASocket deliverServiceConnectionRequest(SAPeerAgent peerAgent) {
		// Cleared first so that a request the agent does not accept returns null, not an earlier
		// request's socket.
		acceptedSocket = null;
		onServiceConnectionRequested(peerAgent);
		return acceptedSocket;
	}

	protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
		acceptServiceConnectionRequest(peerAgent);
	}

	protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
		SASocket socket;
		try {
			// A socket class declared inside the agent takes the agent as its enclosing instance.
			if (socketClass.getEnclosingClass() != null && !Modifier.isStatic(socketClass.getModifiers())) {
				// Needs a constructor that takes exactly the enclosing class; without one, making
				// the socket fails with IllegalStateException.
				Constructor<? extends SASocket> constructor = socketClass.getDeclaredConstructor(socketClass.getEnclosingClass());
				constructor.setAccessible(true);
				socket = constructor.newInstance(this);
			} else {
				Constructor<? extends SASocket> constructor = socketClass.getDeclaredConstructor();
				constructor.setAccessible(true);
				socket = constructor.newInstance();
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot make " + socketClass.getName(), e);
		}
		socket.peerAgent = peerAgent;
		acceptedSocket = socket;
		onServiceConnectionResponse(socket, CONNECTION_SUCCESS);
	}

	protected abstract void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result);

	protected abstract void onServiceConnectionResponse(SASocket socket, int result);
}
