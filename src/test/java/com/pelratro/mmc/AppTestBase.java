/*
 * Base for Robolectric job tests. One test server runs per test class on a free port. Before each
 * test, the app's static singletons are cleared by reflection so each test begins like a new
 * process. After each test, timer threads and the network queue are stopped, and the code waits
 * until no thread runs app code. The helpers run the main looper while background threads work,
 * and start the activities the app asks for in the order it asked, because Robolectric does
 * neither by itself.
 */
package com.pelratro.mmc;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.AdapterView;

import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.view.activity.LoginProgress;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.MusicServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared ground for the job tests: the server replacement on a free port (mmc.server points the app
 * at it), the app's singletons (and the support library's broadcast manager) cleared before each test
 * as a new process would have them, and the host's steps that Robolectric leaves to the test (running
 * the main looper while background work goes on, starting the activity an activity asked for).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static MusicServer server;
	/**
	 * Intents of activities asked for but not yet opened, oldest first; open() adds to it and
	 * takes from it.
	 */
	private final List<Intent> started = new ArrayList<Intent>();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, so test classes do not clash over a fixed port.
		server = MusicServer.start(0);
		System.setProperty("mmc.server", server.getUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void newProcess() throws Exception {
		// Each of these classes keeps its singleton in a static field named "instance"; setting it
		// to null makes the next getInstance build a new one. A renamed field makes
		// getDeclaredField throw NoSuchFieldException.
		for (String name : new String[] {"com.pelratro.mmc.persistence.GenericDAO", "com.pelratro.mmc.persistence.DataManager",
				"com.pelratro.mmc.persistence.database.Database", "com.pelratro.mmc.MediaManager",
				"com.pelratro.mmc.player.SongPlayer", "com.pelratro.mmc.synchronize.Synchronize",
				"com.pelratro.mmc.synchronize.NetworkManager", "com.pelratro.mmc.filesystem.FileScanner",
				"com.pelratro.mmc.player.MediaDownloadManager", "com.pelratro.mmc.account.SyncService"}) {
			clear(Class.forName(name), "instance");
		}
		clear(MyMusicCloud.class, "picasso");
		// The support library's broadcast manager would otherwise keep receivers that an earlier
		// test registered.
		clear(LocalBroadcastManager.class, "mInstance");
		// Runs anything already posted to the main looper before the test begins.
		idle();
	}

	/**
	 * The process ends with the test, and its threads and crash handler (which would end the JVM)
	 * with it: its timers stop as Timer.cancel() stops them, its network queue thread ends, and the
	 * work that its threads are doing ends before the next test starts.
	 */
	@After
	public void endProcess() throws Exception {
		// Clearing the default handler keeps a handler the app installed from running on a later
		// test's thread errors.
		Thread.setDefaultUncaughtExceptionHandler(null);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// TimerThread is not public, so it is found by class name and reached by reflection.
			if (thread.getClass().getName().equals("java.util.TimerThread")) {
				Object queue = field(thread.getClass(), "queue").get(thread);
				// Holding the queue's lock while setting the flag and clearing the queue, then
				// notifying, wakes a waiting timer thread so that it sees no tasks and no new ones
				// allowed, and ends.
				synchronized (queue) {
					field(thread.getClass(), "newTasksMayBeScheduled").setBoolean(thread, false);
					Method clear = queue.getClass().getDeclaredMethod("clear");
					clear.setAccessible(true);
					clear.invoke(queue);
					queue.notify();
				}
			}
		}
		// Read straight from the field so that an absent instance is not created just to be
		// cleared.
		NetworkManager network = (NetworkManager) field(NetworkManager.class, "instance").get(null);
		if (network != null) {
			network.clearInstance();
		}
		// Array of one so the callback can leave the busy thread's name and stack for the error
		// message.
		final String[] busy = new String[1];
		try {
			waitFor("the app's threads to end", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
						// The current thread is skipped because its own stack holds this test's
						// com.pelratro frames.
						for (StackTraceElement frame : thread.getKey() == Thread.currentThread() ? new StackTraceElement[0] : thread.getValue()) {
							// Any frame in app or test code counts as busy; threads that only run
							// library or JDK code may stay alive.
							if (frame.getClassName().startsWith("com.pelratro.")) {
								busy[0] = thread.getKey() + " " + Arrays.toString(thread.getValue());
								return false;
							}
						}
					}
					return true;
				}
			});
		} catch (AssertionError e) {
			// The AssertionError from waitFor is rethrown with the stuck thread's stack added,
			// which shows what did not end.
			throw new AssertionError(e.getMessage() + ": " + busy[0], e);
		}
	}

	private static Field field(Class<?> holder, String name) throws Exception {
		Field field = holder.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static void clear(Class<?> holder, String name) throws Exception {
		field(holder, name).set(null, null);
	}

	protected static MyMusicCloud app() {
		return (MyMusicCloud) RuntimeEnvironment.getApplication();
	}

	/** Runs what is due on the main looper. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while background threads do their work. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// 60 s limit in total; each turn runs the main looper and then sleeps 20 ms, so background
		// threads can post to it.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	protected static <T extends Activity> T start(Class<T> activity) {
		return start(activity, new Intent(RuntimeEnvironment.getApplication(), activity));
	}

	protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible, so the activity comes back
		// on screen.
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** The next activity the app asked for, or null. */
	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Waits until the app asks for an activity of the given class, then starts it as the host would;
	 * returns its controller. Activities asked for meanwhile are kept for later calls (Robolectric
	 * hands out the newest first).
	 */
	protected <T extends Activity> ActivityController<T> open(final Class<T> activity) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(activity.getSimpleName() + " to be started", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<Intent> inOrder = new ArrayList<Intent>();
				// Robolectric hands out the newest intent first, so putting each at the front
				// restores the order they were asked for.
				for (Intent next = nextStarted(); next != null; next = nextStarted()) {
					inOrder.add(0, next);
				}
				started.addAll(inOrder);
				for (Intent next : started) {
					// found[0] is only set while still null, so the oldest matching intent wins;
					// later ones stay in started for later calls.
					found[0] = found[0] == null && activity.getName().equals(next.getComponent().getClassName()) ? next : found[0];
				}
				// remove(null) returns false while nothing matches, which keeps waitFor going; a
				// match is taken out of started.
				return started.remove(found[0]);
			}
		});
		// The login opens Main once the queue is synced and goes on with the library, plays and
		// user details; the screen is shown once that work has ended.
		waitFor("the login to end", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					// Threads that LoginProgress's inner classes run show up as class names
					// beginning LoginProgress$; the screen waits until none is left.
					if (thread.getClass().getName().startsWith(LoginProgress.class.getName() + "$")) {
						return false;
					}
				}
				return true;
			}
		});
		// Built from the intent the app sent, so its extras reach the new activity.
		return Robolectric.buildActivity(activity, found[0]).setup();
	}

	protected <T extends Activity> T follow(Class<T> activity) throws Exception {
		return open(activity).get();
	}

	/** The position of the row named so; the rows are laid out first, as the list does when shown. */
	protected static int position(AdapterView<?> list, String name) {
		// Asking for each row's view first lets adapters that fill their items while binding rows
		// do so, as a shown list would.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			list.getAdapter().getView(i, null, list);
		}
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Only ListModel items are matched by name; other rows such as headers are skipped; -1
			// when no row matches or there is no adapter.
			if (item instanceof ListModel && name.equals(((ListModel) item).getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Names in row order, with non-ListModel rows left out; empty when the list has no adapter.
	 */
	protected static List<String> names(AdapterView<?> list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof ListModel) {
				names.add(((ListModel) item).getName());
			}
		}
		return names;
	}
}
