/*
 * End-to-end playback tests that drive the app's real screens under Robolectric against a test
 * server. Each test calls logIn first, which creates a fresh user with three tracks, logs in
 * through the UI and registers a 30-second stream for each track with the shadow media player. The
 * test then plays through the Albums or Tracks tabs and checks the SongPlayer singleton, the queue
 * and the views. Time moves only through pass, which advances the main looper's clock that
 * playback runs on; waitFor polls a condition until it holds. Server state is read back over HTTP
 * as another device of the same user.
 */
package com.pelratro.mmc.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.Cast;
import com.mobeta.android.dslv.DragSortListView;
import com.pelratro.mmc.AppTestBase;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.PlaysFilter;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.player.LockScreenPlayerReceiver;
import com.pelratro.mmc.player.SongPlayer;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.Synchronize;
import com.pelratro.mmc.view.activity.Credentials;
import com.pelratro.mmc.view.activity.LoginProgress;
import com.pelratro.mmc.view.fragment.Albums;
import com.pelratro.mmc.view.fragment.Main;
import com.pelratro.mmc.view.fragment.PlayerEqualizer;
import com.pelratro.mmc.view.fragment.Queue;
import com.pelratro.mmc.view.fragment.Tracks;
import com.pelratro.mmc.view.fragment.TracksByAlbum;
import com.pelratro.mmc.view.widget.PlayerWidget;

import android.support.v7.media.MediaRouter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback jobs (survey/jobs.md C, 19 to 29): a user with a library on the server logs in, plays
 * it, and controls playback from the player, the queue screen, the notification, the lock screen,
 * the widget and a Chromecast. Robolectric's MediaPlayer plays: each stream the app builds is
 * made known to it as 30 s long.
 */
public class PlaybackJobsTest extends AppTestBase {
	/**
	 * Counts logins across tests, so each call to logIn gets a user name, and so a library on the
	 * server, that no other login has used.
	 */
	private static int users;

	/**
	 * Set by logIn; askServer logs in with it, so server reads and writes act on the same user's
	 * content as the app.
	 */
	private String username;

	@Test
	public void playAlbumStreamsItsTracksOneAfterTheOther() throws Exception {
		// The album's two tracks fill the queue, so queued(0) and queued(1) are Night Roads and
		// Harbour Lights in album order.
		TracksByAlbum album = playAlbum(logIn());
		String first = queued(0);
		waitFor("the first track to stream", playing(first));

		// The data source must be exactly the address that logIn registered, or the shadow player
		// would have no media info for it.
		assertEquals(streamUrl(app().getQueue().getAudios().get(0).getId()), shadowOf(mediaPlayer()).getSourceUri().toString());
		waitFor("the mini player to show it", shows(album, first));

		// The registered duration is 30 s, so passing 30 s ends the first track and the completion
		// moves on to the queue's next entry.
		pass(30);
		waitFor("the next track", playing(queued(1)));
	}

	@Test
	public void queueScreenReordersRemovesAndClearsAndTheServerGetsTheQueue() throws Exception {
		Main main = logIn();
		addToQueueFromTracks(main, "Paper Skies");
		playAlbum(main);
		// Paper Skies was queued first, so the album's first track sits at index 1 and is the one
		// playing.
		String playing = queued(1);
		waitFor("the album to play after the queued track", playing(playing));
		Queue queue = start(Queue.class);
		DragSortListView list = (DragSortListView) queue.findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());

		// Moving the playing row to the top must carry the current position with it, which the
		// next assertion checks.
		list.moveItem(1, 0);
		assertEquals(playing, queued(0));
		assertEquals(0, app().getQueue().getCurrentPosition());
		// Index 2 is now the album's second track; the two ids left are what the server must end
		// up holding.
		list.removeItem(2);
		idle();
		List<String> kept = queuedIds();
		assertEquals(2, kept.size());
		// Coming back to the front starts the app's sync, which sends the queue.
		backgroundAndBack(queue);
		waitFor("the server to hold the queue", () -> kept.equals(serverQueue()));

		queue.onOptionsItemSelected(new RoboMenuItem(R.id.clearQueue));
		assertEquals(0, list.getAdapter().getCount());
		// Clearing the queue also drops the current media.
		assertNull(SongPlayer.getInstance().getMedia());
	}

	@Test
	public void aServerQueueWithADeletedTrackKeepsTheCurrentTrack() throws Exception {
		Main main = logIn();
		// Finishing the album screen returns to Main, whose player buttons the test then clicks.
		playAlbum(main).finish();
		waitFor("the album to play", playing(queued(0)));
		clickOnClick(main, "skipForward");
		String second = queued(1);
		waitFor("the second track", playing(second));
		List<String> ids = queuedIds();

		// Another device of the user sets the queue at its second track; then the first is deleted.
		askServer("/TMusic/rest/userContent/queue", "{\"queuePosition\":2,\"lastSyncDate\":" + Long.MAX_VALUE + ",\"queueContent\":" + new JSONArray(ids) + "}");
		// The deleted id is the app's first queued track, which is not the one playing.
		server.deleteTrack(Integer.parseInt(ids.get(0)));
		backgroundAndBack(main);

		// Of the album's two ids, only the second survives, so the app's queue becomes that single
		// id at position 0 while the same track keeps playing.
		waitFor("the server's queue", () -> queuedIds().equals(ids.subList(1, 2)));
		assertEquals(0, app().getQueue().getCurrentPosition());
		assertTrue(playing(second).call());
	}

	@Test
	public void playerControlsPauseSkipRepeatShuffleAndSeek() throws Exception {
		Main main = logIn();
		playAlbum(main).finish();
		waitFor("the album to play", playing(queued(0)));

		clickOnClick(main, "play");
		// The first click pauses; the shadow player must stop too, not only the app's flag.
		assertTrue(SongPlayer.getInstance().isPaused());
		assertFalse(mediaPlayer().isPlaying());
		clickOnClick(main, "play");
		waitFor("playing again", playing(queued(0)));

		clickOnClick(main, "skipForward");
		waitFor("the second track", playing(queued(1)));
		clickOnClick(main, "skipBack");
		waitFor("the first track again", playing(queued(0)));

		// Both flags are toggled through the views, as a user does, and are read back from
		// SongPlayer.
		main.findViewById(R.id.repeat).performClick();
		main.findViewById(R.id.shuffle).performClick();
		assertTrue(SongPlayer.getInstance().isRepeat());
		assertTrue(SongPlayer.getInstance().isShuffle());

		SeekBar seekBar = (SeekBar) main.findViewById(R.id.seekBar);
		// Each step moves the bar by its key increment; the assertion expects the fifty steps to
		// land at 15 of the 30 seconds.
		for (int step = 0; step < 50; step++) {
			drag(seekBar);
		}
		idle();
		assertEquals(15, mediaPlayer().getCurrentPosition() / 1000);
	}

	@Test
	public void aPausedTrackLeftForTheNextReleasesItsPlayer() throws Exception {
		Main main = logIn();
		playAlbum(main).finish();
		waitFor("the album to play", playing(queued(0)));
		// Kept to check that skipping from a paused track releases this player, which the shadow
		// reports as the END state.
		android.media.MediaPlayer first = mediaPlayer();

		clickOnClick(main, "play");
		clickOnClick(main, "skipForward");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
	}

	@Test
	public void shuffleCanPlayTheFirstQueuedTrackBeforeTheOthers() throws Exception {
		Main main = logIn();
		addToQueueFromTracks(main, "Paper Skies");
		playAlbum(main).finish();
		waitFor("the album to play", playing(queued(1)));
		// With repeat on, skipping past the last track wraps, so three skips always stay inside
		// the queue.
		main.findViewById(R.id.repeat).performClick();

		// Each round shuffles anew and skips through the three tracks once.
		boolean elsewhere = false;
		for (int round = 0; round < 10; round++) {
			// Turning shuffle off first makes the next click turn it on again, so every round
			// builds a new shuffled order.
			if (SongPlayer.getInstance().isShuffle()) {
				main.findViewById(R.id.shuffle).performClick();
			}
			main.findViewById(R.id.shuffle).performClick();
			for (int skip = 0; skip < 3; skip++) {
				clickOnClick(main, "skipForward");
			}
			// The result is true if, in at least one of ten rounds, the track reached after three
			// skips is not Paper Skies.
			elsewhere |= !"Paper Skies".equals(SongPlayer.getInstance().getMedia().getName());
		}
		assertTrue(elsewhere);
	}

	@Test
	public void lyricsOfThePlayingTrackComeFromTheServer() throws Exception {
		Main main = logIn();
		clickTrack(main, "Night Roads");
		waitFor("the track to play", playing("Night Roads"));
		waitFor("the player to show it", shows(main, "Night Roads"));

		clickOnClick(main, "showLyric");
		// The lyric view is created and filled once the server answers, so both its existence and
		// its visibility are polled.
		waitFor("the lyrics", () -> main.getLyric() != null && main.getLyric().getVisibility() == View.VISIBLE);
		assertTrue(main.getLyricContent(main.getLyric()).getText().toString().startsWith("We drove the night roads\nwith the windows down"));
	}

	@Test
	@Config(shadows = {DeviceEqualizer.class, DeviceBassBoost.class})
	public void equalizerSettingsAreKeptAndAppliedToTheNextTrack() throws Exception {
		Main main = logIn();
		playAlbum(main).finish();
		waitFor("the album to play", playing(queued(0)));

		clickOnClick(main, "showMore");
		// The first entry of the more menu opens the equalizer screen.
		chooseInDialog(0);
		PlayerEqualizer equalizer = follow(PlayerEqualizer.class);
		equalizer.onOptionsItemSelected(new RoboMenuItem(R.id.equalizer));
		List<SeekBar> levels = new ArrayList<SeekBar>();
		// Collects every seek bar under the equalizer view, depth-first, in layout order.
		collect(equalizer.findViewById(R.id.equalizer), SeekBar.class, levels);
		// One step on the first band raises it from flat; the last bar is expected to drive bass
		// boost, as the asserts on BASS_BOOST_LEVEL show.
		drag(levels.get(0));
		drag(levels.get(levels.size() - 1));
		equalizer.finish();

		clickOnClick(main, "skipForward");
		waitFor("the next track", playing(queued(1)));
		// The effect is read from the player built for the next track, so the saved values must
		// have been applied to a new player.
		Equalizer applied = SongPlayer.getInstance().getPlayer().getEqualizer();
		assertTrue(applied.getEnabled());
		// One step on a -15..15 dB band is 1.5 dB.
		assertEquals(150, app().getLongValueByKey("BAND_1_LEVEL"));
		assertEquals(150, applied.getBandLevel((short) 0));
		// Band levels are in millibels, so 150 is the 1.5 dB step; the second band was never
		// touched and stays flat at 0.
		assertEquals(0, applied.getBandLevel((short) 1));
		assertTrue(app().getLongValueByKey("BASS_BOOST_LEVEL") > 0);
		assertEquals(app().getLongValueByKey("BASS_BOOST_LEVEL"), SongPlayer.getInstance().getPlayer().getBassBoost().getRoundedStrength());
	}

	@Test
	public void shareThePlayingTrackOpensTheFacebookShareDialog() throws Exception {
		Main main = logIn();
		// INTERNET is a normal permission: Android grants it at install, Robolectric only when told.
		shadowOf(app()).grantPermissions(Manifest.permission.INTERNET);
		clickTrack(main, "Night Roads");
		waitFor("the track to play", playing("Night Roads"));

		clickOnClick(main, "showMore");
		// The fourth entry of the more menu is the share action.
		chooseInDialog(3);

		Intent share = nextStarted();
		assertNotNull(share);
		// The started intent must target the share SDK's activity and carry the track name
		// somewhere in its extras.
		assertEquals("com.facebook.FacebookActivity", share.getComponent().getClassName());
		assertTrue(String.valueOf(share.getExtras()).contains("Night Roads"));
	}

	@Test
	public void notificationShowsTheTrackAndItsButtonsDriveThePlayer() throws Exception {
		Main main = logIn();
		playAlbum(main).finish();
		waitFor("the album to play", playing(queued(0)));

		// The notification is posted once the activity is paused, with id 1.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		Notification notification = shadowOf(notificationManager()).getNotification(1);
		// Inflating the big content view gives real views whose buttons fire the app's pending
		// intents when clicked.
		View expanded = notification.bigContentView.apply(app(), null);
		assertEquals(queued(0), ((TextView) expanded.findViewById(R.id.track)).getText().toString());

		expanded.findViewById(R.id.skipForward).performClick();
		waitFor("the next track", playing(queued(1)));
		expanded.findViewById(R.id.close).performClick();
		waitFor("the player to stop", () -> SongPlayer.getInstance().getMedia() == null);
		// Closing stops the player and also removes the notification.
		assertNull(shadowOf(notificationManager()).getNotification(1));
	}

	@Test
	public void lockScreenMediaButtonsAndUnpluggedHeadphones() throws Exception {
		Main main = logIn();
		playAlbum(main).finish();
		waitFor("the album to play", playing(queued(0)));

		mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
		waitFor("the next track", playing(queued(1)));
		// The headset hook button toggles play and pause, so one press pauses and the next key
		// resumes.
		mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
		assertTrue(SongPlayer.getInstance().isPaused());
		mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(SongPlayer.getInstance().isPlaying());

		// Audio becoming noisy (for example, headphones pulled out) is delivered to the same
		// receiver; the app stops and clears the media rather than only pausing.
		app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY).setComponent(new ComponentName(app(), LockScreenPlayerReceiver.class)));
		idle();
		assertFalse(SongPlayer.getInstance().isPlaying());
		assertNull(SongPlayer.getInstance().getMedia());
	}

	@Test
	@Config(shadows = HomeScreen.class)
	public void homeScreenWidgetShowsTheTrackAndItsButtonsDriveThePlayer() throws Exception {
		Main main = logIn();
		playAlbum(main).finish();
		waitFor("the album to play", playing(queued(0)));

		// The shadow builds the widget from the given layout and draws it through the provider, so
		// the track text is there at once.
		int widget = shadowOf(AppWidgetManager.getInstance(app())).createWidget(PlayerWidget.class, R.layout.player_widget);
		assertEquals(queued(0), widgetText(widget, R.id.track));

		// The view is fetched again before each click so it reflects the widget's latest update.
		widgetView(widget).findViewById(R.id.play).performClick();
		idle();
		assertTrue(SongPlayer.getInstance().isPaused());
		widgetView(widget).findViewById(R.id.repeat).performClick();
		idle();
		assertTrue(SongPlayer.getInstance().isRepeat());
		widgetView(widget).findViewById(R.id.skipForward).performClick();
		idle();
		assertEquals(queued(1), SongPlayer.getInstance().getMedia().getName());

		// Skipping in the app sends REFRESH_WIDGET, which redraws the widget.
		clickOnClick(main, "skipBack");
		idle();
		assertEquals(queued(0), widgetText(widget, R.id.track));
	}

	@Test
	public void chromecastRouteTakesOverPlaybackAndUnselectingResumesLocally() throws Exception {
		Main main = logIn();
		playAlbum(main).finish();
		waitFor("the album to play", playing(queued(0)));
		// Five seconds in, so handing over to the cast route has a nonzero position to seek to.
		pass(5);
		// Emptied so that index 0 is the first message sent after the route change.
		Cast.getSentMessages().clear();

		MediaRouter router = MediaRouter.getInstance(main);
		// The second route is taken to be the cast device, with the default route first.
		router.selectRoute(router.getRoutes().get(1));
		idle();
		assertNull(SongPlayer.getInstance().getPlayer());
		assertTrue(SongPlayer.getInstance().isChromecastActive());
		JSONObject loaded = new JSONObject(Cast.getSentMessages().get(0));
		assertEquals("loadedUserMedia", loaded.getString("type"));
		assertTrue(loaded.toString().contains(queued(0)));
		// The load is followed by a seek, so the receiver resumes where local playback stopped.
		assertEquals("seek", new JSONObject(Cast.getSentMessages().get(1)).getString("type"));

		clickOnClick(main, "skipForward");
		// After the skip, the second-to-last message sent names the next track.
		assertTrue(Cast.getSentMessages().get(Cast.getSentMessages().size() - 2).contains(queued(1)));

		// A progress update at 12 of 30 s gives the app a position to resume from when playback
		// returns to the device.
		Cast.receiveMessage("urn:x-cast:com.mymusiccloud", "{\"type\":\"progressUpdate\",\"message\":{\"position\":12,\"duration\":30}}");
		router.selectRoute(router.getDefaultRoute());
		waitFor("local playback", playing(queued(1)));
		assertFalse(SongPlayer.getInstance().isChromecastActive());
	}

	@Test
	public void playsAreCountedAndReportedToTheServer() throws Exception {
		Main main = logIn();
		String id = playNightRoadsOnce(main);
		backgroundAndBack(main);
		// The play is sent on the sync that coming back starts, and it shows up in the server's
		// first dynamic playlist.
		waitFor("the server to hold the play", () -> serverMostPlayed().contains(id));
	}

	@Test
	public void comingBackToTheAppLeavesNoThreadBehind() throws Exception {
		Main main = logIn();
		backgroundAndBack(main);
		// Passes once no live thread is named "Background", so work started on resume must finish
		// and not linger.
		waitFor("the work of coming back to end", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Background")));
	}

	@Test
	public void playsThatCouldNotBeSentAreSentOnTheNextSync() throws Exception {
		Main main = logIn();
		String id = playNightRoadsOnce(main);

		// The sync the app runs on coming back to the front, with no reception.
		String address = System.getProperty("mmc.server");
		System.setProperty("mmc.server", "http://127.0.0.1:1");
		try {
			Synchronize.getInstance().sync(GenericDAO.getInstance().search(Audio.class, new PlaysFilter(), true), false);
		} finally {
			System.setProperty("mmc.server", address);
		}
		backgroundAndBack(main);
		waitFor("the server to hold the play", () -> serverMostPlayed().contains(id));
	}

	// rules the jobs rest on

	@Test
	public void aPlayCountsOnceAndOnlyAfterMoreThanTenSeconds() throws Exception {
		Main main = logIn();
		clickTrack(main, "Night Roads");
		waitFor("the track to play", playing("Night Roads"));

		// Exactly ten seconds does not count; the check below needs more than ten.
		pass(10);
		// pass only moves the looper's clock; the real sleep gives other threads time, so the null
		// is not just seen too early.
		Thread.sleep(1500);
		assertNull(app().getPlays());
		pass(2);
		waitFor("the play to be counted", () -> app().getPlays() != null);
		// Ten more seconds of the same playback must not add a second play.
		pass(10);
		Thread.sleep(1500);
		assertEquals(1, app().getPlays().size());
		assertEquals(1, ((com.pelratro.mmc.persistence.model.Media) SongPlayer.getInstance().getMedia()).getPlays());
	}

	@Test
	public void skipBackGoesToThePreviousTrackOnlyInTheFirstThreeSeconds() throws Exception {
		Main main = logIn();
		playAlbum(main).finish();
		waitFor("the album to play", playing(queued(0)));
		clickOnClick(main, "skipForward");
		waitFor("the second track", playing(queued(1)));

		// Past the three-second window, so skip back restarts the track instead of leaving it.
		pass(5);
		clickOnClick(main, "skipBack");
		assertEquals(queued(1), SongPlayer.getInstance().getMedia().getName());
		assertEquals(0, mediaPlayer().getCurrentPosition());
		// This press comes right after the restart, inside the window, so it goes to the previous
		// track.
		clickOnClick(main, "skipBack");
		waitFor("the first track", playing(queued(0)));
	}

	@Test
	public void removingThePlayingTrackFromTheQueuePlaysTheOneThatFollows() throws Exception {
		Main main = logIn();
		playAlbum(main);
		waitFor("the album to play", playing(queued(0)));
		String second = queued(1);
		Queue queue = start(Queue.class);

		((DragSortListView) queue.findViewById(R.id.list)).removeItem(0);
		idle();
		waitFor("the following track", playing(second));
		assertEquals(1, app().getQueue().getAudios().size());
	}

	@Test
	public void aTrackRemovedFromTheQueueIsNotPlayedInShuffle() throws Exception {
		Main main = logIn();
		addToQueueFromTracks(main, "Paper Skies");
		playAlbum(main).finish();
		waitFor("the album to play", playing(queued(1)));
		main.findViewById(R.id.repeat).performClick();
		main.findViewById(R.id.shuffle).performClick();
		Queue queue = start(Queue.class);

		((DragSortListView) queue.findViewById(R.id.list)).removeItem(0);
		idle();
		for (int skip = 0; skip < 3; skip++) {
			clickOnClick(main, "skipForward");
			assertFalse("Paper Skies".equals(SongPlayer.getInstance().getMedia().getName()));
		}
	}

	@Test
	public void lyricsMissingOnTheServerShowTheAppsMessage() throws Exception {
		Main main = logIn();
		clickTrack(main, "Harbour Lights");
		waitFor("the track to play", playing("Harbour Lights"));
		waitFor("the player to show it", shows(main, "Harbour Lights"));

		clickOnClick(main, "showLyric");
		waitFor("the message", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// Gathers the text of every TextView in the dialog and looks for the app's no-lyric
		// string.
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.no_lyric)));
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * A new user whose library on the server holds two tracks of one album and one of another,
	 * logged in through the Credentials screen. Their streams are known to the host's player.
	 */
	private Main logIn() throws Exception {
		// A fresh name per call, so each login starts with an empty library on the server.
		username = "listener" + (++users) + "@example.com";
		server.addUser(username, "secret", "Lee Listener");
		List<Integer> ids = new ArrayList<Integer>();
		// Two tracks of one album and one of another; the byte arrays are only the stored content,
		// as the shadow player never reads them.
		ids.add(server.addTrack(username, "The Lanterns", "Night Drive", "Night Roads", new byte[48000]));
		ids.add(server.addTrack(username, "The Lanterns", "Night Drive", "Harbour Lights", new byte[48000]));
		ids.add(server.addTrack(username, "Mira Vale", "Paper Skies", "Paper Skies", new byte[48000]));
		Credentials credentials = start(Credentials.class);
		((EditText) credentials.findViewById(R.id.username)).setText(username);
		((EditText) credentials.findViewById(R.id.password)).setText("secret");
		credentials.findViewById(R.id.login).performClick();
		follow(LoginProgress.class);
		// Waits through the login progress screen to the main screen.
		Main main = follow(Main.class);
		// Registered only after login, because each stream address includes the session id the
		// login sets.
		for (int id : ids) {
			// The host's media player: each stream is 30 s long and ready at once.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(streamUrl(String.valueOf(id)))), new MediaInfo(30000, 0));
		}
		return main;
	}

	/** The stream address the app builds for a track (Player), with the session of the login. */
	private static String streamUrl(String trackId) {
		// Uses the session held by NetworkManager at call time, so it matches the app's address
		// only after the login.
		return "http://www.streaming.example/TMusic/rest/downloadController/redirectToCdnDownload/" + trackId
				+ "/?jsessionId=" + NetworkManager.getInstance().getJSessionId();
	}

	/** Albums tab, the album "Night Drive", then its Play all button. */
	private TracksByAlbum playAlbum(Main main) throws Exception {
		// The albums tab is pager page 1; clicking the row opens the album's track list.
		clickRow(main, Albums.class, 1, "Night Drive");
		TracksByAlbum album = follow(TracksByAlbum.class);
		clickOnClick(album, "playAll");
		return album;
	}

	/** Plays Night Roads until its play is counted; returns its id. */
	private String playNightRoadsOnce(Main main) throws Exception {
		clickTrack(main, "Night Roads");
		waitFor("the track to play", playing("Night Roads"));
		String id = SongPlayer.getInstance().getMedia().getId();
		// Twelve seconds is past the ten-second rule, so the play is counted locally before the id
		// is returned.
		pass(12);
		waitFor("the play to be counted", () -> app().getPlays() != null);
		return id;
	}

	private static void clickTrack(Main main, String name) throws Exception {
		// The tracks tab is pager page 0.
		clickRow(main, Tracks.class, 0, name);
	}

	/** Long press on a row of the Tracks tab, then "Add to queue" in its menu. */
	private static void addToQueueFromTracks(Main main, String name) throws Exception {
		ListView list = showRow(main, Tracks.class, 0, name);
		int row = rowOf(list, name);
		// The listener is called directly with a fresh view built by the adapter; the position
		// doubles as the row id.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
		// The second entry of the context menu adds the track to the queue.
		chooseInDialog(1);
	}

	private static void clickRow(Main main, Class<? extends Fragment> tab, int page, String name) throws Exception {
		ListView list = showRow(main, tab, page, name);
		int row = rowOf(list, name);
		// Goes through the list's item click, as a tap does; the view is built by the adapter and
		// not taken from the screen.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** Selects the tab as a tap on it does and waits for the row to be listed. */
	private static ListView showRow(final Main main, final Class<? extends Fragment> tab, int page, final String name) throws Exception {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
		// A one-slot array, because the anonymous Callable cannot assign the local variable.
		final ListView[] list = new ListView[1];
		waitFor(name + " in the list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The first attached fragment of the tab's class that has a view is used; until it
				// has one, the wait goes on.
				for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
					if (tab.isInstance(fragment) && fragment.getView() != null) {
						list[0] = (ListView) fragment.getView().findViewById(R.id.list);
						return rowOf(list[0], name) >= 0;
					}
				}
				return false;
			}
		});
		// Holds the list that made the wait succeed.
		return list[0];
	}

	/**
	 * Returns the index of the first ListModel item with that exact name, or -1 when the adapter
	 * is missing or has no such row.
	 */
	private static int rowOf(ListView list, String name) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof ListModel && name.equals(((ListModel) item).getName())) {
				return i;
			}
		}
		return -1;
	}

	/** Taps an entry of the context or page menu the app shows as a dialog. */
	private static void chooseInDialog(int position) {
		// Always acts on the most recently shown dialog, so it must be the menu just opened.
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_context_menu);
		options.performItemClick(options.getAdapter().getView(position, null, options), position, position);
		// Runs the work the choice posted before the caller goes on.
		idle();
	}

	/** Clicks the first view whose android:onClick names the given method. */
	private static void clickOnClick(Activity activity, String method) throws Exception {
		View view = withOnClick(activity.getWindow().getDecorView(), method);
		assertNotNull("a view with android:onClick=" + method, view);
		view.performClick();
		idle();
	}

	/**
	 * Searches depth-first, parent before children, and returns the first view whose click
	 * listener holds the method name.
	 */
	private static View withOnClick(View view, String method) throws Exception {
		// android:onClick installs a listener that keeps the method name in a field called
		// mMethodName; it is reached through View's private listener info.
		Field info = View.class.getDeclaredField("mListenerInfo");
		info.setAccessible(true);
		Object listeners = info.get(view);
		if (listeners != null) {
			Field click = listeners.getClass().getDeclaredField("mOnClickListener");
			click.setAccessible(true);
			Object listener = click.get(listeners);
			// The field is searched up the listener's class chain, as it may be declared on a
			// superclass; a view with no click listener skips this.
			for (Class<?> type = listener == null ? null : listener.getClass(); type != null; type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					if (field.getName().equals("mMethodName")) {
						field.setAccessible(true);
						if (method.equals(field.get(listener))) {
							return view;
						}
					}
				}
			}
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withOnClick(((ViewGroup) view).getChildAt(i), method);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Adds the view itself and then its descendants, depth-first, to found.
	 */
	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), type, found);
		}
	}

	private static String texts(View view) {
		List<TextView> found = new ArrayList<TextView>();
		collect(view, TextView.class, found);
		StringBuilder text = new StringBuilder();
		for (TextView t : found) {
			// Each text ends with a newline, so contains can match a whole string without it
			// running into the next one.
			text.append(t.getText()).append('\n');
		}
		return text.toString();
	}

	/** The user leaves the app (home) and comes back to the given screen. */
	private static void backgroundAndBack(Activity activity) {
		// The same lifecycle order the system drives: pause, stop, then restart, start and resume.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnRestart(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnStart(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
	}

	/** A drag of a seek bar by the user, one step to the right (as the arrow key moves it). */
	private static void drag(SeekBar seekBar) {
		// AbsSeekBar handles the arrow key by moving its progress one key increment and telling
		// its listener the change came from the user.
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
	}

	/** A media button pressed on a headset or the lock screen, as the system delivers it. */
	private static void mediaButton(int keyCode) {
		// The explicit component sends the key straight to the app's receiver, as the system
		// routes media buttons.
		app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app(), LockScreenPlayerReceiver.class))
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
		idle();
	}

	private static View widgetView(int widget) {
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget);
	}

	private static String widgetText(int widget, int id) {
		return ((TextView) widgetView(widget).findViewById(id)).getText().toString();
	}

	private static NotificationManager notificationManager() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Lets the given time go by on the main looper's clock, which the media player runs on. */
	private static void pass(int seconds) {
		// Runs every task scheduled on the main looper within that many seconds, including the
		// player's completion and any periodic updates.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static android.media.MediaPlayer mediaPlayer() {
		// Throws if SongPlayer has no local player, as it does while the cast route is active.
		return SongPlayer.getInstance().getPlayer().getMediaPlayer();
	}

	/**
	 * Reads the app's queue as it stands now, so callers take names before changing the queue.
	 */
	private static String queued(int position) {
		return app().getQueue().getAudios().get(position).getName();
	}

	private static List<String> queuedIds() {
		List<String> ids = new ArrayList<String>();
		for (ListModel audio : app().getQueue().getAudios()) {
			ids.add(audio.getId());
		}
		return ids;
	}

	/** The mini player (refreshed every 700 ms) shows the track. */
	private static Callable<Boolean> shows(final Activity activity, final String name) {
		// Compares the mini player's text on each poll, so it is meant to be used with waitFor.
		return () -> name.equals(((TextView) activity.findViewById(R.id.trackMiniPlayer)).getText().toString());
	}

	private static Callable<Boolean> playing(final String name) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				SongPlayer player = SongPlayer.getInstance();
				// Both the app's flag and the host player must report playing, so a track that is
				// chosen but not started does not count.
				return player.getMedia() != null && name.equals(player.getMedia().getName()) && player.isPlaying()
						&& player.getPlayer().getMediaPlayer().isPlaying();
			}
		};
	}

	@After
	public void processEnds() {
		// The process of the next test is a new one: this one's playback ends with it.
		SongPlayer.getInstance().stop();
	}

	// the host's parts that Robolectric leaves out or gets wrong

	/**
	 * A device's equalizer effect: Robolectric's answers any parameter it does not know with four
	 * bytes, where band levels are 16-bit values; a device reports 5 bands from -15 to 15 dB, flat.
	 */
	@Implements(Equalizer.class)
	public static class DeviceEqualizer extends ShadowEqualizer {
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
			// The first int of the parameter buffer is the parameter id, in native byte order.
			int id = parameter.order(ByteOrder.nativeOrder()).getInt(0);
			if (id == Equalizer.PARAM_LEVEL_RANGE) {
				// Two 16-bit values, min then max, in millibels; rewind puts the position back at
				// 0 so the caller reads from the start.
				return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort((short) -1500).putShort((short) 1500).rewind());
			} else if (id == Equalizer.PARAM_BAND_LEVEL) {
				// Two zero bytes: a 16-bit band level of 0, flat.
				return Optional.of(ByteBuffer.allocate(2));
			}
			// Every other parameter gets Robolectric's default answer.
			return super.getDefaultParameter(parameter);
		}
	}

	/** A device's bass boost effect: its strength is a 16-bit value, 0 until set. */
	@Implements(BassBoost.class)
	public static class DeviceBassBoost extends ShadowAudioEffect {
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
			// Strength is answered as two zero bytes, one 16-bit value.
			if (parameter.order(ByteOrder.nativeOrder()).getInt(0) == BassBoost.PARAM_STRENGTH) {
				return Optional.of(ByteBuffer.allocate(2));
			}
			return super.getDefaultParameter(parameter);
		}
	}

	/**
	 * The home screen: Android redraws every widget of a provider that is updated by its component
	 * name; Robolectric ignores that call.
	 */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Looks up every widget id of the provider and updates them through the id-based
			// overload, which the shadow does draw.
			updateAppWidget(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()).getAppWidgetIds(provider), views);
		}
	}

	// what the server holds, asked in its protocol as another device of the user would

	private List<String> serverQueue() throws Exception {
		// Posts the queue request with position and last sync date at 0, and reads the id of each
		// entry in the reply's queueContent.
		JSONArray content = askServer("/TMusic/rest/userContent/queue", "{\"queuePosition\":0,\"lastSyncDate\":0}").getJSONArray("queueContent");
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < content.length(); i++) {
			ids.add(content.getJSONObject(i).getString("id"));
		}
		return ids;
	}

	private List<String> serverMostPlayed() throws Exception {
		// Reads the content ids of the first playlist the server returns.
		JSONArray ids = askServer("/TMusic/rest/dynamicPlaylists", "{}").getJSONArray("playlists").getJSONObject(0).getJSONArray("contentIds");
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < ids.length(); i++) {
			list.add(ids.getString(i));
		}
		return list;
	}

	private JSONObject askServer(String path, String body) throws Exception {
		// A fresh login for every call; its session cookie authorises the request that follows.
		HttpURLConnection login = post("/TMusic/userContentJson", "{\"loginMobile\":{\"username\":\"" + username
				+ "\",\"password\":\"secret\",\"deviceId\":\"web\"}}", null);
		// Keeps only the name=value part before the cookie's attributes; the login reply must set
		// a cookie.
		String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
		HttpURLConnection call = post(path, body, cookie);
		// getInputStream throws for an error status, so a failed request surfaces as an exception.
		try (InputStream in = call.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return new JSONObject(out.toString("UTF-8"));
		}
	}

	private static HttpURLConnection post(String path, String body, String cookie) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
		// Enabling output turns the request into a POST.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the status code sends the request and waits for the reply before the connection
		// is returned.
		connection.getResponseCode();
		return connection;
	}
}
