/*
 * One shared manager. Requests passed to doRequest go into a priority queue that a single daemon
 * thread drains, while doRequestAndWait runs on the caller; both go through execute, which lists
 * requests in progress in running so killAll can reach them. Requests call addHeaders before
 * sending and readCookies after the answer, which keeps the session cookies current. lock and
 * unlock pause the queue thread between requests, and clearInstance retires the manager and its
 * thread.
 */
package com.pelratro.mmc.synchronize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.synchronize.request.ConnectionRequest;

import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Runs ConnectionRequests: queued ones on one background thread (doRequest), others on the calling
 * thread (doRequestAndWait). Keeps the session cookies JSESSIONID and AWSELB taken from the answers
 * and sends them, with the default headers, on every request.
 */
public class NetworkManager {

	// The longest a lock holds the queue, should the stream never get prepared.
	private static final long LOCK_TIMEOUT = 30000;

	private static NetworkManager instance;

	/**
	 * Keeps insertion order and is guarded by its own lock, because addHeaders runs both on the
	 * queue thread and on callers of doRequestAndWait.
	 */
	private final Map<String, String> defaultHeaders = new LinkedHashMap<String, String>();

	/**
	 * Volatile because readCookies writes it on whichever thread ran a request, and addHeaders
	 * reads it on another thread.
	 */
	private volatile String jSessionId;

	/**
	 * Sent only together with a session; addHeaders leaves it out when jSessionId is null.
	 */
	private volatile String awselb;

	/**
	 * Guarded by the instance lock of doRequest; it grows by one per queued request, which gives
	 * equal priorities a first-come order.
	 */
	private long sequence;

	// Higher priority first, then in the order they came.
	private final PriorityBlockingQueue<Queued> queue = new PriorityBlockingQueue<Queued>(11, new Comparator<Queued>() {
		@Override
		public int compare(Queued a, Queued b) {
			if (a.request.getPriority() != b.request.getPriority()) {
				// Example: a at priority 5 and b at 2 gives 2 - 5 = -3, so a comes out first.
				return b.request.getPriority() - a.request.getPriority();
			}
			// Compared rather than subtracted, because a difference of two longs does not fit an
			// int result.
			return a.sequence < b.sequence ? -1 : (a.sequence == b.sequence ? 0 : 1);
		}
	});

	/**
	 * Guarded by synchronizing on the list itself; it holds a request only while execute runs it.
	 */
	private final List<ConnectionRequest> running = new ArrayList<ConnectionRequest>();

	/**
	 * Null until the first doRequest and again after clearInstance; the loop ends once it no
	 * longer points at its own thread.
	 */
	private volatile Thread worker;

	/**
	 * Guarded by the instance lock; waitWhileLocked waits on the same monitor, which unlock wakes.
	 */
	private boolean locked;

	public static synchronized NetworkManager getInstance() {
		if (instance == null) {
			instance = new NetworkManager();
		}
		return instance;
	}

	/**
	 * A new manager (as in a new process) takes up the session kept with the logged user, so that
	 * Synchronize.login checks it before sending a new login.
	 */
	private NetworkManager() {
		// getLoggedUser must return a user here, or the first getInstance fails.
		jSessionId = MyMusicCloud.getInstance().getLoggedUser().getJsessionId();
	}

	/**
	 * The next getInstance() starts a new manager; the queue thread of this one ends.
	 */
	public void clearInstance() {
		// Two separate locks: the class lock for the singleton field, then the instance lock for
		// the thread, matching getInstance and doRequest.
		synchronized (NetworkManager.class) {
			// An old manager calling this does not clear a newer instance.
			if (instance == this) {
				instance = null;
			}
		}
		synchronized (this) {
			Thread stopped = worker;
			worker = null;
			if (stopped != null) {
				// The interrupt wakes the thread from take or from wait.
				stopped.interrupt();
			}
		}
	}

	/**
	 * Queues the request and returns at once.
	 */
	public synchronized void doRequest(ConnectionRequest request) {
		// The queue is unbounded, so add never blocks.
		queue.add(new Queued(request, sequence++));
		// worker is null on the first call or after clearInstance; doRequest on a cleared manager
		// starts a new thread for that manager.
		if (worker == null) {
			worker = new Thread("NetworkManager") {
				@Override
				public void run() {
					try {
						// The interrupt alone may be lost: SQLite clears it while it waits for a connection.
						while (worker == this) {
							// take blocks until a request arrives, so the worker check runs only
							// after each request.
							ConnectionRequest next = queue.take().request;
							// The lock is checked after a request is taken, so it holds that
							// request back before it starts, not before it leaves the queue.
							waitWhileLocked();
							try {
								execute(next);
							} catch (RuntimeException e) {
								Log.e("NetworkManager", "Request failed: ".concat(String.valueOf(next)), e);
							}
						}
					} catch (InterruptedException e) {
						// cleared
					}
				}
			};
			// A daemon thread never keeps the process's VM running on its own.
			worker.setDaemon(true);
			worker.start();
		}
	}

	/**
	 * Runs the request on the calling thread and returns when it has finished or failed. An
	 * exception thrown while reading the answer reaches the caller.
	 */
	public void doRequestAndWait(ConnectionRequest request) {
		// Goes through execute, so killAll reaches the request and shouldStop is honoured, but the
		// queue and the lock are skipped.
		execute(request);
	}

	private void execute(ConnectionRequest request) {
		synchronized (running) {
			// shouldStop is asked under the lock that killAll holds, so a request is either
			// skipped here or is in running when killAll walks the list.
			if (request.shouldStop()) {
				return;
			}
			running.add(request);
		}
		try {
			// Runs outside the lock, so killAll can kill the request meanwhile.
			request.performRequest(this);
		} finally {
			// The finally block removes the request even when performRequest throws.
			synchronized (running) {
				running.remove(request);
			}
		}
	}

	/**
	 * Kills every queued and running request.
	 */
	public void killAll() {
		List<Queued> queued = new ArrayList<Queued>();
		// drainTo moves the waiting requests out of the queue, so they are removed from it as well
		// as killed.
		queue.drainTo(queued);
		for (Queued q : queued) {
			q.request.kill();
		}
		synchronized (running) {
			for (ConnectionRequest request : running) {
				request.kill();
			}
		}
	}

	/**
	 * Holds the queue while a stream is being prepared, until unlock().
	 */
	public synchronized void lock() {
		locked = true;
	}

	public synchronized void unlock() {
		locked = false;
		notifyAll();
	}

	private synchronized void waitWhileLocked() throws InterruptedException {
		// Example: locked at time t and never unlocked, the wait ends at t + 30000 ms and the
		// request runs anyway.
		long end = System.currentTimeMillis() + LOCK_TIMEOUT;
		while (locked && System.currentTimeMillis() < end) {
			// The remaining time is recomputed each round because wait can return early, through
			// notifyAll or a spurious wakeup.
			wait(end - System.currentTimeMillis());
		}
	}

	public void addDefaultHeader(String key, String value) {
		synchronized (defaultHeaders) {
			defaultHeaders.put(key, value);
		}
	}

	/**
	 * Puts the default headers and the session cookie on a connection about to be sent.
	 */
	public void addHeaders(HttpURLConnection connection) {
		synchronized (defaultHeaders) {
			for (Map.Entry<String, String> header : defaultHeaders.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		String session = jSessionId;
		if (session != null) {
			// Example: session "abc" and elb "xyz" give "JSESSIONID=abc; AWSELB=xyz". Both are
			// read once into locals, so a concurrent readCookies cannot change them while the
			// header is built.
			String cookie = "JSESSIONID".concat("=").concat(session);
			String elb = awselb;
			if (elb != null) {
				cookie = cookie.concat("; ").concat("AWSELB").concat("=").concat(elb);
			}
			// Without a session, no Cookie header is set at all.
			connection.setRequestProperty("Cookie", cookie);
		}
	}

	/**
	 * Keeps the JSESSIONID and AWSELB cookies the answer sets.
	 */
	public void readCookies(HttpURLConnection connection) {
		// Header names are compared ignoring case; the status line has a null key, which
		// equalsIgnoreCase treats as no match.
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				for (String value : header.getValue()) {
					// Cookies with other names are dropped, and a later header wins over an
					// earlier one.
					for (HttpCookie cookie : HttpCookie.parse(value)) {
						if (cookie.getName().equals("JSESSIONID")) {
							jSessionId = cookie.getValue();
						} else if (cookie.getName().equals("AWSELB")) {
							awselb = cookie.getValue();
						}
					}
				}
			}
		}
	}

	public String getJSessionId() {
		return jSessionId;
	}

	/**
	 * Replaces the session used by the next addHeaders; awselb is left unchanged.
	 */
	public void setJSessionId(String jSessionId) {
		this.jSessionId = jSessionId;
	}

	public String getAwselb() {
		return awselb;
	}

	public boolean isConnectionAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * True when the connection in use is the mobile network.
	 */
	public boolean isCarrierNetwork(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// Example: with Wi-Fi active this gives false even when mobile data is on, because only
		// the active network is checked.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	private NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null with no network, which both callers treat as not
		// connected.
		return manager.getActiveNetworkInfo();
	}

	private static class Queued {

		private final ConnectionRequest request;

		/**
		 * The order number from doRequest, which breaks ties between equal priorities.
		 */
		private final long sequence;

		private Queued(ConnectionRequest request, long sequence) {
			this.request = request;
			this.sequence = sequence;
		}
	}

}
