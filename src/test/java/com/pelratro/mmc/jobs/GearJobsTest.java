/*
 * Drives the watch connector end to end under Robolectric. Each test logs a user in through the
 * Credentials and LoginProgress screens, attaches a new peer agent to the running provider
 * service, and then exchanges JSON messages with the app over one channel. ask writes a request
 * into the socket that attachWatch obtained, and answer polls everything the peer has received
 * until a message with the matching callbackId appears. events filters that same received list for
 * pushed messages that carry an event field. The watch and socket fields are set only by
 * attachWatch, so every helper that reads them must run after it.
 */
package com.pelratro.mmc.jobs;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.pelratro.mmc.AppTestBase;
import com.pelratro.mmc.R;
import com.pelratro.mmc.player.SongPlayer;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.view.activity.Credentials;
import com.pelratro.mmc.view.activity.LoginProgress;
import com.pelratro.mmc.view.fragment.Main;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Gear watch connector: the watch (Samsung accessory stand-in) talks to the provider
 * gear.s2.provider.ConnectorService, which the app's gear.ConnectorService binds to; the app answers
 * from its library and player and pushes queue changes and logout.
 */
public class GearJobsTest extends AppTestBase {

	/**
	 * The channel every request is written to and every reply is read from. received reads only
	 * this channel, so anything the app sends on another channel is never seen by the tests.
	 */
	private static final int CHANNEL = 104;

	/**
	 * Gives newProcess the running test's name, which it reads before the app's services start.
	 */
	@Rule
	public TestName name = new TestName();

	/**
	 * Set by attachWatch and null until then, so ask, answer, events and received fail if no watch
	 * is attached.
	 */
	private SAPeerAgent watch;
	/**
	 * The provider's side of the connection. Calling onReceive on it plays a message arriving from
	 * the watch.
	 */
	private SASocket socket;

	/**
	 * The companion package is installed before the app's services start, except where a test says so.
	 */
	@Override
	public void newProcess() throws Exception {
		// A test name starting with withoutCompanion skips the install, so
		// withoutCompanionQueueChangesAreNotPushed runs with no companion package present.
		if (!name.getMethodName().startsWith("withoutCompanion")) {
			PackageInfo companion = new PackageInfo();
			companion.packageName = "com.pelratro.mmc.gear";
			shadowOf(app().getPackageManager()).installPackage(companion);
		}
		// The package is installed before super.newProcess so the services the app starts already
		// see it.
		super.newProcess();
	}

	@Test
	public void watchListsAlbumsPlaysOneAndHearsTheQueueChange() throws Exception {
		logIn();
		attachWatch();

		// With apiLevel 2 the reply wraps the list as content.elements. Without parameters it
		// comes back as a bare content array, as watchListsAlbumsWithoutParameters checks.
		JSONObject albums = ask("{\"method\":\"listAlbums\",\"callbackId\":\"a1\",\"parameters\":{\"apiLevel\":2}}", "a1");
		JSONObject album = albums.getJSONObject("content").getJSONArray("elements").getJSONObject(0);
		assertEquals("Tides", album.getString("name"));
		assertEquals("Ana Sol", album.getString("artistName"));

		ask("{\"method\":\"playAlbum\",\"callbackId\":\"p1\",\"parameters\":{\"albumId\":\"" + album.getString("id") + "\"}}", "p1");
		// The queue change arrives as an unsolicited event alongside the p1 reply.
		assertTrue(received().toString(), events().contains("QUEUE_UPDATED"));
		JSONObject queue = ask("{\"method\":\"getQueueContent\",\"callbackId\":\"q1\"}", "q1").getJSONObject("content");
		// The only queued track sits at index 0 of queueContent but is reported at position 1.
		assertEquals(1, queue.getInt("queuePosition"));
		assertEquals("Blue Hour", queue.getJSONArray("queueContent").getJSONObject(0).getString("name"));
		// Moves the main looper one second ahead, past the half-second preparation time that logIn
		// gives the stream, before polling for playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor("the track to play", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SongPlayer.getInstance().isPlaying() && !SongPlayer.getInstance().isBuffering();
			}
		});

		// Playback must already be running here, so playPause toggles the player to paused.
		ask("{\"method\":\"playPause\",\"callbackId\":\"pp\"}", "pp");
		assertTrue(SongPlayer.getInstance().isPaused());
	}

	@Test
	public void watchListsTheSecondPageOfAlbumsAndArtists() throws Exception {
		// The one extra track makes two albums and two artists in the library.
		logIn("Zed Moon");
		attachWatch();

		// Shared closing part of both requests. With two entries per list, firstResult 1 and
		// maxResults 1 must yield exactly the extra track's album and artist.
		String page = "\"parameters\":{\"apiLevel\":2,\"firstResult\":1,\"maxResults\":1}}";
		JSONObject albums = ask("{\"method\":\"listAlbums\",\"callbackId\":\"a2\"," + page, "a2").getJSONObject("content");
		assertEquals("Zed Moon", albums.getJSONArray("elements").getJSONObject(0).getString("name"));
		JSONObject artists = ask("{\"method\":\"listArtists\",\"callbackId\":\"r2\"," + page, "r2").getJSONObject("content");
		assertEquals("Zed Moon", artists.getJSONArray("elements").getJSONObject(0).getString("name"));
	}

	@Test
	public void watchListsAlbumsWithoutParameters() throws Exception {
		logIn();
		attachWatch();

		// Without parameters the older reply shape is used, where content is the list itself
		// rather than an object holding elements.
		JSONObject albums = ask("{\"method\":\"listAlbums\",\"callbackId\":\"a1\"}", "a1");
		assertEquals("Tides", albums.getJSONArray("content").getJSONObject(0).getString("name"));
	}

	@Test
	public void watchOfAnOfflineAppIsToldThereIsNoCover() throws Exception {
		logIn();
		// The device loses its network; the user opens the app again.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Restarting from LoginProgress with no active network brings the app up offline over the
		// library synced earlier.
		start(LoginProgress.class);
		follow(Main.class);
		attachWatch();

		JSONObject albums = ask("{\"method\":\"listAlbums\",\"callbackId\":\"a1\",\"parameters\":{\"apiLevel\":2}}", "a1");
		String albumId = albums.getJSONObject("content").getJSONArray("elements").getJSONObject(0).getString("id");
		JSONObject cover = ask("{\"method\":\"getAlbumCover\",\"callbackId\":\"c1\",\"parameters\":{\"id\":\"" + albumId + "\"}}", "c1");
		// isNull also holds when path is absent, so this checks only that no path string is given.
		assertTrue(cover.toString(), cover.isNull("path"));
	}

	@Test
	public void watchIsToldOnlyOfTheDownloadThatFailed() throws Exception {
		logIn("Zed Moon");
		attachWatch();

		JSONArray tracks = ask("{\"method\":\"listTracks\",\"callbackId\":\"t1\",\"parameters\":{\"apiLevel\":2}}", "t1").getJSONObject("content").getJSONArray("elements");
		for (int i = 0; i < 2; i++) {
			// The requests are written straight to the socket without waiting for answers, so both
			// getFile requests are in flight before either download finishes.
			socket.onReceive(CHANNEL, ("{\"method\":\"getFile\",\"callbackId\":\"f" + i + "\",\"parameters\":{\"id\":\""
					+ tracks.getJSONObject(i).getString("id") + "\"}}").getBytes("UTF-8"));
		}
		final ShadowDownloadManager downloads = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
		// Each getFile should queue one DownloadManager request, and the second one is then found
		// by scanning ids.
		waitFor("both downloads", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return downloads.getRequestCount() == 2;
			}
		});
		// The host's DownloadManager: the second track's download fails.
		for (long id = 0; id < 10; id++) {
			// Scans ids 0 to 9 for the request whose title equals the second track's name, because
			// the ids the shadow assigned are not otherwise known here.
			DownloadManager.Request request = downloads.getRequest(id);
			if (request != null && tracks.getJSONObject(1).getString("name").equals(shadowOf(request).getTitle().toString())) {
				// Marking the request failed and broadcasting completion for that id is what makes
				// the app answer f1.
				shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
				app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			}
		}

		// The failed download is answered with a null path, while f0, whose download never
		// completes, gets no answer at all.
		assertTrue(answer("f1").isNull("path"));
		assertFalse(received().toString(), received().toString().contains("\"f0\""));
	}

	@Test
	public void logoutIsPushedToTheWatch() throws Exception {
		Main main = logIn();
		attachWatch();

		// The logout menu item opens a confirmation dialog. Clicking its logout view confirms, and
		// idle lets the app push the event.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
		ShadowDialog.getLatestDialog().findViewById(R.id.logout).performClick();
		idle();

		assertTrue(received().toString(), events().contains("LOGOUT"));
	}

	@Test
	public void watchOfALoggedOutAppIsToldSo() throws Exception {
		// There is no logIn here, so the provider answers while no user is signed in.
		attachWatch();

		JSONObject answer = ask("{\"method\":\"listAlbums\",\"callbackId\":\"a1\",\"parameters\":{\"apiLevel\":2}}", "a1");
		// The logged-out reply replaces the list with an isLoggedIn flag inside content.
		assertFalse(answer.toString(), answer.getJSONObject("content").getBoolean("isLoggedIn"));
	}

	@Test
	public void withoutCompanionQueueChangesAreNotPushed() throws Exception {
		logIn();
		attachWatch();

		JSONObject albums = ask("{\"method\":\"listAlbums\",\"callbackId\":\"a1\",\"parameters\":{\"apiLevel\":2}}", "a1");
		String albumId = albums.getJSONObject("content").getJSONArray("elements").getJSONObject(0).getString("id");
		ask("{\"method\":\"playAlbum\",\"callbackId\":\"p1\",\"parameters\":{\"albumId\":\"" + albumId + "\"}}", "p1");

		// The p1 reply still arrives, since ask waits for it. Only the pushed QUEUE_UPDATED event
		// is missing without the companion package.
		assertFalse(events().contains("QUEUE_UPDATED"));
	}

	/** A user with one track on the server logs in with e-mail and password; the library syncs. */
	private Main logIn(String... others) throws Exception {
		// Every call registers the same user with one default track. Each name in others adds a
		// further track that uses that name as artist, album and title.
		server.addUser("ann@example.com", "secret", "Ann Lee");
		int track = server.addTrack("ann@example.com", "Ana Sol", "Tides", "Blue Hour", new byte[64000]);
		for (String other : others) {
			server.addTrack("ann@example.com", other, other, other, new byte[64000]);
		}
		Credentials credentials = start(Credentials.class);
		((EditText) credentials.findViewById(R.id.username)).setText("ann@example.com");
		((EditText) credentials.findViewById(R.id.password)).setText("secret");
		credentials.findViewById(R.id.login).performClick();
		follow(LoginProgress.class);
		// The stream is registered only after Main is reached, because its data source includes
		// the session id, which exists only once login is done.
		Main main = follow(Main.class);
		// The host's media player: the track's stream is 30 s long and ready after half a second.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse("http://www.streaming.example/TMusic/rest/downloadController/redirectToCdnDownload/"
				+ track + "/?jsessionId=" + NetworkManager.getInstance().getJSessionId())), new MediaInfo(30000, 500));
		return main;
	}

	/** The accessory framework hands a watch's connection request to the running provider. */
	private void attachWatch() {
		// Idles first so pending service work completes before the running provider is looked up.
		idle();
		com.pelratro.mmc.gear.s2.provider.ConnectorService provider = SAAgent.getRunningAgent(com.pelratro.mmc.gear.s2.provider.ConnectorService.class);
		assertNotNull("provider running", provider);
		watch = new SAPeerAgent();
		// ask writes into the returned socket, and the peer agent records what the app sends back.
		socket = provider.deliverServiceConnectionRequest(watch);
		// Idles again so work queued by the connection finishes before the test sends its first
		// request.
		idle();
	}

	/** Sends a message from the watch and returns the app's answer with that callback id. */
	private JSONObject ask(String message, String callbackId) throws Exception {
		// Encodes with UTF-8, the same charset received decodes with.
		socket.onReceive(CHANNEL, message.getBytes("UTF-8"));
		return answer(callbackId);
	}

	/** The app's answer with that callback id, once it has come (some come from background work). */
	private JSONObject answer(final String callbackId) throws Exception {
		// Polls the raw text because some answers come from background work. The quotes are part
		// of the pattern, so waiting for "a1" is not satisfied by an answer for "a12".
		waitFor("the answer " + callbackId, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return received().toString().contains("\"callbackId\":\"" + callbackId + "\"");
			}
		});
		// Returns the first received message with that id and ignores any later one.
		for (JSONObject received : received()) {
			if (callbackId.equals(received.optString("callbackId"))) {
				return received;
			}
		}
		// Reached only when the text matched but no parsed message has that callbackId as a
		// top-level field, for example when it appears nested.
		throw new AssertionError("no answer " + callbackId + " in " + received());
	}

	/**
	 * Pushed messages are told apart from replies only by having an event field. Arrival order is
	 * kept.
	 */
	private List<String> events() throws Exception {
		List<String> events = new ArrayList<String>();
		for (JSONObject received : received()) {
			if (received.has("event")) {
				events.add(received.getString("event"));
			}
		}
		return events;
	}

	/**
	 * Re-reads and reparses every message on the channel on each call, so the result reflects
	 * everything received so far. A message that is not a JSON object makes it throw.
	 */
	private List<JSONObject> received() throws Exception {
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (byte[] data : watch.getReceivedData(CHANNEL)) {
			all.add(new JSONObject(new String(data, "UTF-8")));
		}
		return all;
	}
}
