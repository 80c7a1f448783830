/*
 * End-to-end tests of offline use. A fresh account with four tracks, Dusk without a file, logs in,
 * and tracks are sent for download through the Tracks context menu. The tests then check files on
 * disk, the downloaded flag, offline playback and the download list screen. Robolectric's
 * DownloadManager only records requests, so finishDownloads plays the system's part: it fetches
 * each request from the test server, writes the file and broadcasts completion. DownloadsByStatus
 * reshapes query results as its own comment describes. logIn must run first, since it sets user,
 * headlightsFile and main and resets the download id counter.
 */
package com.pelratro.mmc.jobs;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;

import com.mobeta.android.dslv.DragSortListView;
import com.pelratro.mmc.AppTestBase;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.filesystem.FileUtils;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.player.SongPlayer;
import com.pelratro.mmc.view.activity.Credentials;
import com.pelratro.mmc.view.activity.DownloadList;
import com.pelratro.mmc.view.activity.LoginProgress;
import com.pelratro.mmc.view.fragment.Account;
import com.pelratro.mmc.view.fragment.Main;
import com.pelratro.mmc.view.fragment.Tracks;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs DownloadsByStatus in place of Robolectric's DownloadManager shadow for every test in
 * this class.
 */
@Config(shadows = OfflineJobsTest.DownloadsByStatus.class)
public class OfflineJobsTest extends AppTestBase {
	/**
	 * Shared across tests so each login uses a new account name.
	 */
	private static int users;
	private String user;
	/**
	 * Filled with the byte 7 so the downloaded file can be told apart from the zero-filled files
	 * of the other tracks.
	 */
	private byte[] headlightsFile;
	private Main main;

	@Test
	public void aTrackIsDownloadedForOfflineThenDeletedFromTheDevice() throws Exception {
		logIn();
		// Entry 4 of the track menu starts the download. Picking it again on a downloaded track
		// removes the file, as the second call below checks.
		longClick("Headlights", 4);
		finishDownloads(1);

		final Audio headlights = audio("Headlights");
		// The download's location comes from FileUtils.getMediaUri, and its bytes must match
		// exactly what the server was given.
		File file = new File(FileUtils.getMediaUri(headlights, false));
		assertArrayEquals(headlightsFile, Files.readAllBytes(file.toPath()));
		// The downloaded flag is set asynchronously after the completion broadcast, so the test
		// polls for it.
		waitFor("Headlights to be marked downloaded", new Callable<Boolean>() {
			public Boolean call() {
				return audio("Headlights").isDownloaded();
			}
		});

		longClick("Headlights", 4);
		// The second pick of entry 4 removes both the file and the flag.
		assertFalse(file.exists());
		assertFalse(audio("Headlights").isDownloaded());
	}

	@Test
	public void aFailedDownloadLeavesTheTrackNotDownloaded() throws Exception {
		logIn();
		longClick("Headlights", 4);
		// getEnqueueId stays 0 until the app has asked DownloadManager for the file; after that it
		// holds the request's id.
		waitFor("the download to be asked for", new Callable<Boolean>() {
			public Boolean call() {
				return audio("Headlights").getEnqueueId() != 0;
			}
		});

		// Android announces a failed download as complete too.
		long id = audio("Headlights").getEnqueueId();
		// Only the status changes and nothing is written; completion is then announced the same
		// way as for a success.
		shadowOf(downloads().getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
		app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
		assertFalse(audio("Headlights").isDownloaded());
	}

	@Test
	public void offlineOnlyDownloadedTracksPlay() throws Exception {
		logIn();
		longClick("Headlights", 4);
		finishDownloads(1);
		waitFor("Headlights to be marked downloaded", new Callable<Boolean>() {
			public Boolean call() {
				return audio("Headlights").isDownloaded();
			}
		});

		// The device loses its network; the user opens the app again.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start(LoginProgress.class);
		main = open(Main.class).get();
		assertTrue(MyMusicCloud.getInstance().isOfflineMode());

		// Night Roads was never downloaded, so tapping it must leave the queue empty.
		tap("Night Roads");
		assertTrue(MyMusicCloud.getInstance().getQueue().getAudios().isEmpty());
		// Android's player reads the downloaded file (the host's part).
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every source reports a 4000 ms duration and no preparation delay, so the player
				// can prepare at once.
				return new ShadowMediaPlayer.MediaInfo(4000, 0);
			}
		});
		tap("Headlights");
		waitFor("Headlights to play", new Callable<Boolean>() {
			public Boolean call() {
				return SongPlayer.getInstance().getMedia() != null && SongPlayer.getInstance().getMedia().getName().equals("Headlights")
						&& SongPlayer.getInstance().isPlaying();
			}
		});

		// Tracks not on the device have no Play entry: the first entry queues them at the end,
		// and Headlights stays the current track.
		longClick("Low Tide", 0);
		longClick("Night Roads", 0);
		List<String> queued = new ArrayList<String>();
		for (ListModel audio : MyMusicCloud.getInstance().getQueue().getAudios()) {
			queued.add(audio.getName());
		}
		assertEquals(Arrays.asList("Headlights", "Low Tide", "Night Roads"), queued);
		// Position 0 is Headlights, which is still the current track.
		assertEquals(0, MyMusicCloud.getInstance().getQueue().getCurrentPosition());
	}

	@Test
	public void theQueueIsDownloadedWhenTheOptionIsOn() throws Exception {
		logIn();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.account));
		Account account = open(Account.class).get();
		// The tap switches the queue-download option off, which is stored as "0".
		account.findViewById(R.id.downloadQ).performClick();
		assertEquals("0", MyMusicCloud.getInstance().getConfiguration("downloadQ"));
		longClick("Night Roads", 1);
		// Gives any background download work time to run before the check that nothing was
		// requested.
		Thread.sleep(300);
		idle();
		assertEquals(0, downloads().getRequestCount());

		// The second tap turns the option back on, after which the already queued Night Roads is
		// expected to download.
		account.findViewById(R.id.downloadQ).performClick();
		finishDownloads(1);
		waitFor("Night Roads to be marked downloaded", new Callable<Boolean>() {
			public Boolean call() {
				return audio("Night Roads").isDownloaded();
			}
		});
	}

	@Test
	public void pendingDownloadsAreListedRemovedAndStopped() throws Exception {
		logIn();
		longClick("Night Roads", 4);
		longClick("Headlights", 4);
		longClick("Low Tide", 4);
		// Each request is made asynchronously, so the test waits until all three are recorded.
		waitFor("three downloads", new Callable<Boolean>() {
			public Boolean call() {
				return downloads().getRequestCount() == 3;
			}
		});
		main.onOptionsItemSelected(new RoboMenuItem(R.id.account));
		Account account = open(Account.class).get();
		// The download list is reached through the Account screen's button labelled "Manage
		// downloads".
		button(account.getWindow().getDecorView(), "Manage downloads").performClick();
		ActivityController<DownloadList> controller = open(DownloadList.class);
		DownloadList screen = controller.get();
		DragSortListView list = (DragSortListView) screen.findViewById(R.id.list);
		assertEquals(Arrays.asList("Night Roads", "Headlights", "Low Tide"), names(list));

		// Removes Headlights at position 1; its download request is expected to be cancelled as
		// well.
		list.removeItem(1);
		// Advances the main looper by a second so that work posted after the removal runs before
		// the checks.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(Arrays.asList("Night Roads", "Low Tide"), names(list));
		assertEquals(2, downloads().getRequestCount());

		// Stop is expected to clear every pending download from both the list and DownloadManager.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		assertEquals(Arrays.asList(), names(list));
		assertEquals(0, downloads().getRequestCount());

		// The user leaves the screen: the player lets it go, and its timer ends.
		final int timers = timers();
		// Closing the screen must unregister it from SongPlayer and end its timer thread. The
		// thread may end a little later, so the count taken before closing is polled until it
		// drops.
		controller.pause().stop().destroy();
		assertFalse(SongPlayer.getInstance().getPlayerListeners().contains(screen));
		waitFor("the screen's timer to end", new Callable<Boolean>() {
			public Boolean call() {
				return timers() < timers;
			}
		});
	}

	@Test
	public void aTrackWithoutAFileCannotBeDownloaded() throws Exception {
		logIn();
		longClick("Dusk", 4);

		// A track with no file on the server gets a dialog instead of a download request.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, downloads().getRequestCount());
	}

	/**
	 * A new user whose library on the server holds four tracks on three albums by two artists,
	 * all with their files but Dusk, logged in with email and password.
	 */
	private void logIn() throws Exception {
		// The counter is pre-incremented, so the first account name built is "user1".
		user = "user" + (++users) + "@example.com";
		server.addUser(user, "secret", "Ann Lee");
		headlightsFile = new byte[64000];
		Arrays.fill(headlightsFile, (byte) 7);
		server.addTrack(user, "The Lanterns", "Night Roads", "Night Roads", new byte[64000]);
		server.addTrack(user, "The Lanterns", "Night Roads", "Headlights", headlightsFile);
		server.addTrack(user, "The Lanterns", "Harbor Lights", "Low Tide", new byte[48000]);
		server.addTrack(user, "Paper Kites", "Summer Tapes", "Dusk", null);
		// Android numbers downloads from 1 (0 is "none" to the app); Robolectric's from 0.
		Field counter = ShadowDownloadManager.class.getDeclaredField("queueCounter");
		counter.setAccessible(true);
		// Sets the shadow's static counter to 0 before this test makes any request.
		counter.set(null, 0L);
		Credentials credentials = start(Credentials.class);
		((EditText) credentials.findViewById(R.id.username)).setText(user);
		((EditText) credentials.findViewById(R.id.password)).setText("secret");
		credentials.findViewById(R.id.login).performClick();
		follow(LoginProgress.class);
		main = open(Main.class).get();
	}

	/**
	 * Android's DownloadManager.query keeps only the downloads in the states asked for with
	 * setFilterByStatus (a new download is pending) and gives each one's last change; Robolectric's
	 * returns every download it holds, without that column.
	 */
	@Implements(DownloadManager.class)
	public static class DownloadsByStatus extends ShadowDownloadManager {
		@Implementation
		protected Cursor query(DownloadManager.Query query) {
			// super.query returns every request it holds, whatever the filter.
			Cursor all = super.query(query);
			// The status filter is read by reflection, and null means no filter was set.
			Integer flags = ReflectionHelpers.getField(query, "mStatusFlags");
			MatrixCursor kept = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
					DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP});
			while (all.moveToNext()) {
				// A raw status below STATUS_PENDING (1) is raised to it, so a new request with
				// status 0 reads as pending; flags STATUS_PENDING|STATUS_RUNNING (1|2 = 3) would
				// then keep that request.
				int status = Math.max(DownloadManager.STATUS_PENDING, all.getInt(all.getColumnIndex(DownloadManager.COLUMN_STATUS)));
				if (flags == null || (status & flags) != 0) {
					kept.addRow(new Object[] {all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID)), status,
							all.getInt(all.getColumnIndex(DownloadManager.COLUMN_REASON)), System.currentTimeMillis()});
				}
			}
			// The source cursor is closed, and only the filtered copy is returned.
			all.close();
			return kept;
		}
	}

	private static int timers() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Timer threads are recognised by their class name, java.util.TimerThread.
			count += thread.getClass().getName().equals("java.util.TimerThread") ? 1 : 0;
		}
		return count;
	}

	private static ShadowDownloadManager downloads() {
		return shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
	}

	/**
	 * The host's part of Android's DownloadManager, which Robolectric leaves out: once the app
	 * has asked for that many downloads, each is fetched from the server replacement, written
	 * where the request says, marked successful and announced with ACTION_DOWNLOAD_COMPLETE.
	 */
	private void finishDownloads(final int count) throws Exception {
		// Waits until at least count requests exist. More may exist, and every unfinished one is
		// completed.
		waitFor(count + " downloads", new Callable<Boolean>() {
			public Boolean call() {
				return downloads().getRequestCount() >= count;
			}
		});
		// Scans ids 1 to 99 and skips missing and already successful requests, so a second call
		// never fetches a file twice.
		for (long id = 1; id < 100; id++) {
			DownloadManager.Request request = downloads().getRequest(id);
			if (request != null && shadowOf(request).getStatus() != DownloadManager.STATUS_SUCCESSFUL) {
				Uri uri = shadowOf(request).getUri();
				// The request's encoded path and query are appended to the test server's base URL.
				InputStream in = new URL(server.getUrl() + uri.getEncodedPath() + "?" + uri.getEncodedQuery()).openStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Copies until read returns -1 at the end of the stream (the loop also stops on
				// 0).
				for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
				in.close();
				Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), bytes.toByteArray());
				// The request is marked successful before the broadcast, so a query made while
				// handling the broadcast sees a finished download.
				shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
				app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			}
		}
		// Lets the app handle the broadcasts before the caller continues.
		idle();
	}

	private static Audio audio(String name) {
		// Reads the store afresh on each call, so flags the app changed are seen. Returns null if
		// no track has that name.
		for (ListModel audio : GenericDAO.getInstance().getAll(Audio.class)) {
			if (name.equals(audio.getName())) {
				return (Audio) audio;
			}
		}
		return null;
	}

	/** Long-clicks the track in the Tracks tab, then picks the context menu entry. */
	private void longClick(String name, int entry) throws Exception {
		AbsListView list = tracks(name);
		// The row view is passed as null and the id as 0, so the position is the only real
		// argument.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, name), 0);
		AbsListView menu = (AbsListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_context_menu);
		// Picks the menu entry by position, with a null view.
		menu.performItemClick(null, entry, 0);
		idle();
	}

	private void tap(String name) throws Exception {
		AbsListView list = tracks(name);
		int position = position(list, name);
		// Unlike longClick, builds a real row view from the adapter for the click.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		idle();
	}

	/**
	 * Turns Main's pager to the Tracks tab (through the next tab: its list loads only once a page
	 * change marks it showing); returns its list once it shows the track.
	 */
	private AbsListView tracks(final String name) throws Exception {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
		// Lets the page changes and the fragment's loading take effect before the search for the
		// fragment.
		idle();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof Tracks) {
				final AbsListView list = (AbsListView) f.getView().findViewById(R.id.list);
				// Polls until the track's row is in the list, since position gives a negative
				// value while it is absent.
				waitFor(name + " in Tracks", new Callable<Boolean>() {
					public Boolean call() {
						return position(list, name) >= 0;
					}
				});
				return list;
			}
		}
		throw new AssertionError("Tracks not shown");
	}

	/** The button with that text in the view tree, or null. */
	private static View button(View view, String text) {
		if (view instanceof Button) {
			// A Button matches only on its exact text and ends the search down that branch.
			return ((Button) view).getText().toString().equals(text) ? view : null;
		}
		View found = null;
		// The loop stops at the first match in depth-first order.
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found = button(((ViewGroup) view).getChildAt(i), text);
		}
		return found;
	}
}
