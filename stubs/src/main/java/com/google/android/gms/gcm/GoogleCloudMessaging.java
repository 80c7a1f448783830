/*
 * Stand-in for Google Play services GCM: there is no GCM service to register with, so register
 * fails as it does when the service is not available.
 *
 * Test hook: getInstance(app).getRegisterAttempts() counts the register calls made through the
 * instance of that application (one instance per application, so each test's app has its own).
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GoogleCloudMessaging {

	private static final Map<Context, GoogleCloudMessaging> instances = new WeakHashMap<Context, GoogleCloudMessaging>();

	private final AtomicInteger registerAttempts = new AtomicInteger();

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		GoogleCloudMessaging instance = instances.get(application);
		if (instance == null) {
			instance = new GoogleCloudMessaging();
			instances.put(application, instance);
		}
		return instance;
	}

	public int getRegisterAttempts() {
		return registerAttempts.get();
	}

	public String register(String... senderIds) throws IOException {
		registerAttempts.incrementAndGet();
		// Thrown on every call, so nothing here ever returns a registration ID as the library can.
		throw new IOException("SERVICE_NOT_AVAILABLE");
	}
}
