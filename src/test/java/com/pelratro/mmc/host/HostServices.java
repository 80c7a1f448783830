/*
 * Robolectric shadow of the app's context that starts services the way a device does. startService
 * resolves the intent, then posts a task to the main looper that creates the service once and
 * delivers each start command. stopService destroys the running instance. The running services
 * live in a static map that is reset whenever Robolectric hands out a new Application, which
 * happens once per test. bindService refuses intents that no installed service resolves; the rest
 * go on to Robolectric.
 */
package com.pelratro.mmc.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The host's part for services, as Android does it: a started service of the app is created once
 * and gets each start command on the main thread, and stopService destroys it; implicit intents
 * are refused only from target SDK 21 on (this app targets 19 and starts and binds its connector
 * services by action); a bind to a service that no installed package holds fails. Robolectric
 * alone records started services without running them, always refuses implicit intents and
 * connects any bind to a null binder.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostServices extends ShadowContextImpl {
	/**
	 * Shared by every context in the JVM, keyed by component; read and written only through
	 * running().
	 */
	private static final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
	private static Application process;
	/**
	 * Increases across every start command in the JVM and is never reset, so start ids stay unique
	 * within a test.
	 */
	private static int startId;

	/** The services of this process: a new application (a new test) starts with none. */
	private static Map<ComponentName, ServiceController<? extends Service>> running() {
		// Compared by identity: a different Application object means a new test, and services of
		// the old one are forgotten without being destroyed.
		if (process != RuntimeEnvironment.getApplication()) {
			process = RuntimeEnvironment.getApplication();
			running.clear();
		}
		return running;
	}

	/** The running instance of an app service, or null. */
	public static <T extends Service> T get(Class<T> service) {
		ServiceController<? extends Service> controller = running().get(new ComponentName(RuntimeEnvironment.getApplication(), service));
		// cast throws ClassCastException when the running instance is not of the class asked for.
		return controller == null ? null : service.cast(controller.get());
	}

	@Override
	protected void validateServiceIntent(Intent intent) {
		// Below target SDK 21 implicit service intents pass unchecked; from 21 on, the parent
		// check applies.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
			super.validateServiceIntent(intent);
		}
	}

	@Override
	@Implementation
	protected ComponentName startService(final Intent intent) {
		// super still records the intent, so Robolectric's list of started services stays
		// complete.
		super.startService(intent);
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		// An intent that no service resolves gives null and starts nothing.
		if (info == null) {
			return null;
		}
		final ComponentName component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		// Posted instead of run here, so onCreate and onStartCommand come on the main thread only
		// when the looper runs, after the caller's own code returns.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ServiceController<? extends Service> controller = running().get(component);
				// Created once for each component; later starts reuse the controller and only
				// deliver a new command.
				if (controller == null) {
					try {
						controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
					} catch (ClassNotFoundException e) {
						throw new IllegalStateException(e);
					}
					running().put(component, controller);
				}
				// Flags 0; the start id is new for every command, e.g. the first start in the JVM
				// gets 1 and the next 2.
				controller.withIntent(intent).startCommand(0, ++startId);
			}
		});
		return component;
	}

	@Override
	@Implementation
	protected boolean stopService(Intent intent) {
		super.stopService(intent);
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		// An unresolved intent or a service that is not running gives no controller, and then
		// false.
		ServiceController<? extends Service> controller = info == null ? null : running().remove(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
		if (controller != null) {
			controller.destroy();
		}
		return controller != null;
	}

	@Override
	@Implementation
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		// && stops at an unresolved intent, so super is never called and the connection never
		// hears back.
		return installed(intent) && super.bindService(intent, connection, flags);
	}

	@Override
	@Implementation
	protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
		return installed(intent) && super.bindService(intent, flags, executor, connection);
	}

	private static boolean installed(Intent intent) {
		return RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0) != null;
	}
}
