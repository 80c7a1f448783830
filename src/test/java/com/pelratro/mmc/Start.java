/*
 * Runs one start of the app like a device launcher would. It finds the manifest's MAIN/LAUNCHER
 * activity, starts it, and then keeps starting whatever activity each screen asks for. It stops
 * once a screen stays up with nothing more asked for, then prints that screen's class name and
 * every visible non-empty text on it, depth first.
 */
package com.pelratro.mmc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.server.MusicServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start, as Android would do it: the server replacement runs on a free local
 * port (mmc.server points the app at it), Robolectric creates the application (MyMusicCloud), then
 * the manifest's MAIN/LAUNCHER activity is started, and every screen the app opens from there is
 * started in turn. It prints which screen shows and the texts on it.
 * Run it with: mvn -q test -Dtest=Start -Dtest.output.toFile=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static MusicServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = MusicServer.start(0);
		System.setProperty("mmc.server", server.getUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage limits the query to this app's own activities.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
		// When the manifest has more than one launcher activity, the first one the package manager
		// returns is used.
		launcher.setClassName(app, found.get(0).activityInfo.name);
		Activity shown = null;
		Intent next = launcher;
		while (next != null) {
			// The class is loaded from the intent's component name, so each screen is built from
			// the exact intent the previous one sent, extras included.
			shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			next = null;
			// Up to 50 turns with 100 ms sleeps, about 5 s, for a closing screen to name its next
			// one.
			for (int i = 0; i < 50 && next == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(app).getNextStartedActivity();
				// Nothing asked for and the screen not finishing means it stays up, so the walk
				// ends at once. A finishing screen is waited on, because its next screen may come
				// from background work.
				if (next == null && !shown.isFinishing()) {
					break;
				}
				if (next == null) {
					Thread.sleep(100);
				}
			}
		}
		System.out.println("Screen: " + shown.getClass().getSimpleName());
		printTexts(shown.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		// Hidden or gone subtrees are skipped as a whole, so text under them is never printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
