/*
 * Runs one HTTP exchange from start to finish. Subclasses fill in the URL, method, body and
 * content type through the setters, and NetworkManager then calls performRequest. performRequest
 * opens an HttpURLConnection, lets the manager add headers, writes a POST body through
 * buildRequestBody and passes a 2xx body to readResponse. Failures go through handleException or
 * handleErrorResponseCode, which set error, and the loop runs again while retryCount allows.
 * kill() may come from another thread: it flips a volatile flag and closes the connection held in
 * a volatile field, so the exceptions that follow end the request quietly.
 */
package com.pelratro.mmc.synchronize.request;

import com.pelratro.mmc.player.ProgressDownloadListener;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.json.UploadRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One HTTP request: URL, method, body and the hooks subclasses override to write the body, read the
 * answer and handle failures. NetworkManager runs it through performRequest.
 *
 * When the system property mmc.server is set (e.g. "http://127.0.0.1:8085"), the scheme, host and
 * port of every URL are replaced by it when the request is sent; getUrl() still returns the URL as
 * set.
 */
public abstract class ConnectionRequest {

	/**
	 * Milliseconds, used for both the connect and the read timeout, so a silent server fails one
	 * attempt after 30 s of connecting or of waiting on a single read.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * Set when the request failed. A failure that leaves it set is retried while retries remain.
	 */
	protected boolean error;

	protected ProgressDownloadListener progressListener;

	private String url;

	// POST unless a subclass asks for GET.
	private boolean post = true;

	private ContentType contentType;

	/**
	 * When set, it is the whole POST body and the arguments are not sent for a POST; a GET never
	 * sends it.
	 */
	private String dataToSend;

	private StringBuilder arguments = new StringBuilder();

	private int retryCount;

	// Higher runs first from the queue. Covers ask for 1, below this default.
	private int priority = 5;

	/**
	 * Set only on a 2xx answer and before readResponse runs, so that method can already read it.
	 */
	private int contentLength;

	private volatile boolean killed;

	/**
	 * Non-null only while an attempt is open; it is cleared before disconnect, so a later kill()
	 * finds nothing to close.
	 */
	private volatile HttpURLConnection connection;

	public ConnectionRequest() {
	}

	/**
	 * Sends the request, then retries while it failed, is still marked as error and retries remain.
	 * Called by NetworkManager, which adds its headers and keeps the cookies of the answer.
	 */
	public void performRequest(NetworkManager manager) {
		while (!shouldStop()) {
			// Cleared on every attempt, so only this attempt's outcome, including what
			// readResponse sets, decides the retry check below.
			error = false;
			boolean failed = false;
			try {
				// A malformed address throws MalformedURLException, an IOException, so it is
				// handled as a failed attempt like a network error.
				HttpURLConnection c = (HttpURLConnection) new URL(getAddress()).openConnection();
				connection = c;
				try {
					c.setConnectTimeout(TIMEOUT);
					c.setReadTimeout(TIMEOUT);
					// Headers go on before the body or the response code is requested, because
					// HttpURLConnection rejects request properties once connected.
					manager.addHeaders(c);
					if (contentType != null) {
						// Set after the manager's headers, so it replaces any Content-Type they
						// set.
						c.setRequestProperty("Content-Type", contentType.getValue());
					}
					if (post) {
						c.setRequestMethod("POST");
						c.setDoOutput(true);
						OutputStream os = c.getOutputStream();
						try {
							buildRequestBody(os);
						} finally {
							os.close();
						}
					}
					int responseCode = c.getResponseCode();
					// Cookies are taken from every answer, error codes included, and before
					// readResponse parses anything.
					manager.readCookies(c);
					if (responseCode >= 200 && responseCode < 300) {
						contentLength = c.getContentLength();
						InputStream is = c.getInputStream();
						try {
							readResponse(is);
						} finally {
							is.close();
						}
					} else if (!shouldStop()) {
						failed = true;
						handleErrorResponseCode(responseCode);
					}
				} finally {
					connection = null;
					c.disconnect();
				}
			} catch (IOException e) {
				// A killed request ends quietly.
				if (!shouldStop()) {
					failed = true;
					handleException(e);
				}
			} catch (RuntimeException e) {
				// So does one whose connection kill() closed under it.
				if (!shouldStop()) {
					throw e;
				}
			}
			// Retries only when this attempt failed and error is still set after the handlers, so
			// a handler override that clears error, or a readResponse that sets error on a 2xx
			// answer, ends the loop. With retryCount 2, three failing attempts run: 2 becomes 1,
			// then 0, and the third returns.
			if (!failed || !error || retryCount <= 0) {
				return;
			}
			retryCount--;
		}
	}

	/**
	 * The URL with the arguments of a GET as query string, on the mmc.server address when that
	 * property is set.
	 */
	private String getAddress() throws IOException {
		String address = url;
		if (!post && arguments.length() > 0) {
			// Uses '&' when the URL already has a query: a URL ending in /list with arguments a=1
			// gives /list?a=1, and one ending in /list?x=1 gives /list?x=1&a=1.
			address = address.concat(address.indexOf('?') < 0 ? "?" : "&").concat(arguments.toString());
		}
		String server = System.getProperty("mmc.server");
		if (server != null && server.length() > 0) {
			if (server.endsWith("/")) {
				// getFile() starts with '/', so cutting the trailing slash leaves a single slash
				// at the join.
				server = server.substring(0, server.length() - 1);
			}
			// getFile() keeps the path and query and drops scheme, host, port and fragment.
			address = server.concat(new URL(address).getFile());
		}
		return address;
	}

	/**
	 * Reads the answer of a successful (2xx) request. The stream is closed afterwards.
	 */
	protected void readResponse(InputStream inputStream) throws IOException {
	}

	/**
	 * Writes the POST body: the data to send, or else the arguments form-URL-encoded.
	 */
	protected void buildRequestBody(OutputStream os) throws IOException {
		if (dataToSend != null) {
			os.write(dataToSend.getBytes("UTF-8"));
		} else {
			os.write(arguments.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Any answer outside 2xx marks the request failed.
	 */
	protected void handleErrorResponseCode(int responseCode) {
		error = true;
	}

	/**
	 * An I/O failure (no connection, unknown host, timeout) is handled as error code -1, so it goes
	 * through the same handling as an error answer.
	 */
	protected void handleException(Exception exception) {
		// error is set before the call, so an override of handleErrorResponseCode that leaves
		// error alone still has a failed I/O attempt retried.
		error = true;
		handleErrorResponseCode(-1);
	}

	/**
	 * Stops the request: shouldStop() turns true and an open connection is closed.
	 */
	public void kill() {
		// The flag is set first, so the exceptions caused by the disconnect below are seen as a
		// kill and swallowed by performRequest.
		killed = true;
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}

	public boolean shouldStop() {
		return killed;
	}

	public void addArgument(String key, String value) {
		try {
			if (arguments.length() > 0) {
				arguments.append('&');
			}
			// Example: addArgument("q", "a b") then addArgument("n", "1") builds q=a+b&n=1, since
			// URLEncoder writes a space as '+'.
			arguments.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Never should happen!
		}
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setPost(boolean post) {
		this.post = post;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public void setDataToSend(String dataToSend) {
		this.dataToSend = dataToSend;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * The Content-Length of the last answer, -1 when the server sent none.
	 */
	public int getContentLength() {
		return contentLength;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public static enum ContentType {
		X_WWW_FORM_URL_ENCODED("application/x-www-form-urlencoded"),
		JSON("application/json"),
		OCTET_STREAM("application/octet-stream"),
		MULTIPART_FORM_DATA("multipart/form-data; boundary=".concat(UploadRequest.BOUNDARY));

		private final String value;

		private ContentType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Strength of the carrier signal, set by MyMusicCloud while on a mobile network.
	 */
	public static enum SignalLevel {
		VERY_GOOD,
		GOOD,
		WEAK,
		VERY_WEAK,
		UNKNOWN;
	}

}
