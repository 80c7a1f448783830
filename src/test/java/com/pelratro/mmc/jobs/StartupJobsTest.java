/*
 * Checks the process's startup work and the GCM registration retry schedule under Robolectric. The
 * first test inspects global state left once the application was created: the default uncaught
 * exception handler, the crash library's restart activity, the services in HostServices, the
 * screen-on receiver, the tracker's handler and the image loader. The second advances the main
 * looper clock and the app's retry HandlerThreads together. It reads the app's private delay field
 * by reflection to confirm each scheduled retry.
 */
package com.pelratro.mmc.jobs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.HandlerThread;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelratro.mmc.AppTestBase;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.gear.ConnectorService;
import com.pelratro.mmc.host.HostServices;
import com.pelratro.mmc.player.SongPlayer;
import com.pelratro.mmc.view.activity.LoginProgress;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartupJobsTest extends AppTestBase {

	@Test
	public void startUpRunsServicesCrashHandlerScreenReceiverAndImageLoader() throws Exception {
		// MyMusicCloud.onCreate ran as the process started; the host has run the services it started.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith("cat.ereza.customactivityoncrash"));
		// A crash restarts the app at LoginProgress.
		assertEquals(LoginProgress.class, CustomActivityOnCrash.getRestartActivityClass());
		assertNotNull(HostServices.get(SongPlayer.class));
		assertNotNull(HostServices.get(ConnectorService.class));

		shadowOf(app()).clearBroadcastIntents();
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		// Turning the screen on must make the app broadcast SongPlayer.REFRESH; earlier intents
		// were cleared so that only this broadcast counts.
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> SongPlayer.REFRESH.equals(i.getAction())));

		// The analytics tracker reports crashes before passing them on.
		app().getTracker();
		assertEquals("com.google.android.gms.analytics.ExceptionReporter", Thread.getDefaultUncaughtExceptionHandler().getClass().getName());

		final Bitmap[] cover = new Bitmap[1];
		// The loader's get() blocks, so it runs on its own thread; join waits at most 20 seconds,
		// and a failed or late load leaves cover[0] null.
		Thread loader = new Thread() {
			@Override
			public void run() {
				try {
					cover[0] = MyMusicCloud.getImageLoader().load(server.getUrl() + "/TMusic/Top25AlbumCover/?mediaProvider=7DUS&w=64&h=64").get();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		loader.start();
		loader.join(20000);
		// The returned bitmap has the 64-pixel width asked for in the request.
		assertEquals(64, cover[0].getWidth());
	}

	@Test
	public void gcmRegistrationRetriesAfterOneTwoThenFourMinutesUpToTheCap() throws Exception {
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(app());
		waitFor("the first registration to fail", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Right after the first failed attempt the stored delay is already two minutes.
				return gcm.getRegisterAttempts() == 1 && retryDelay() == 2 * 60 * 1000;
			}
		});
		// After 59 seconds the first retry is still one second off, so the count must stay at 1;
		// the sleep gives a retry thread time to record an early attempt before the check.
		ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
		idleRetryThreads();
		Thread.sleep(300);
		assertEquals(1, gcm.getRegisterAttempts());
		// The sixtieth second makes the first retry due, which starts attempt 2.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		// Minutes before each retry, and the delay (minutes) it leaves for the next: doubling stops
		// once the delay has passed the five-minute cap, so the fourth retry waits eight minutes too.
		// (Past the cap the delay no longer shows that a retry was scheduled, so the test stops there.)
		int[] minutes = {1, 2, 4};
		int[] nextDelay = {4, 8, 8};
		for (int i = 0; i < minutes.length; i++) {
			if (i > 0) {
				// The first pass adds no time, because the minute already passed above covers
				// attempt 2.
				ShadowLooper.idleMainLooper(minutes[i], TimeUnit.MINUTES);
			}
			final int attempt = i + 2;
			final int delay = nextDelay[i] * 60 * 1000;
			waitFor("attempt " + attempt, new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					idleRetryThreads();
					return gcm.getRegisterAttempts() == attempt && retryDelay() == delay;
				}
			});
		}
	}

	/**
	 * Runs what is due on the app's retry threads (each failed registration starts one), as their
	 * loopers would once the clock passes a retry's time.
	 */
	private static void idleRetryThreads() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only HandlerThreads named Intercom whose looper has already been prepared are idled.
			if (thread instanceof HandlerThread && thread.getName().equals("Intercom") && ((HandlerThread) thread).getLooper() != null) {
				shadowOf(((HandlerThread) thread).getLooper()).idle();
			}
		}
	}

	private static int retryDelay() {
		// Reads the private field delay of the application object by reflection.
		return ReflectionHelpers.getField(app(), "delay");
	}
}
