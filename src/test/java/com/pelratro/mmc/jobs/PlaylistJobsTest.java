/*
 * Drives the app end to end under Robolectric against the test server. Each test signs in a fresh
 * user whose library is seeded on the server, then works through Main's pager tabs, context menus,
 * popups and the playlist screens. It checks both the server's copy and the local database. The
 * helpers build on one another: logIn seeds the library and calls signIn, longClick and
 * openPlaylist find their rows through list, and the Callable factories feed waitFor, which polls
 * them until they hold. The signed-in Main is kept in a field, so signIn must run before any
 * helper that turns tabs.
 */
package com.pelratro.mmc.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.pelratro.mmc.AppTestBase;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.NotDynamicPlaylistFilter;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Playlist;
import com.pelratro.mmc.player.SongPlayer;
import com.pelratro.mmc.view.activity.Credentials;
import com.pelratro.mmc.view.activity.LoginProgress;
import com.pelratro.mmc.view.dialog.NamePopup;
import com.pelratro.mmc.view.dialog.ProgressPopup;
import com.pelratro.mmc.view.dialog.UpgradePopup;
import com.pelratro.mmc.view.fragment.Albums;
import com.pelratro.mmc.view.fragment.Artists;
import com.pelratro.mmc.view.fragment.CreatePlaylist;
import com.pelratro.mmc.view.fragment.Main;
import com.pelratro.mmc.view.fragment.PlaylistTracks;
import com.pelratro.mmc.view.fragment.Playlists;
import com.pelratro.mmc.view.fragment.Tracks;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaylistJobsTest extends AppTestBase {
	private static int users;
	private String user;
	/**
	 * Server ids of the four seeded tracks, set by logIn and compared with the server's playlist
	 * contents.
	 */
	private int nightRoads, headlights, lowTide, shortwave;
	/**
	 * Main from the latest sign-in; list reads its pager and fragments, and the broadcast receiver
	 * is registered on it.
	 */
	private Main main;

	@Test
	public void aNewPlaylistIsMadeFromATrack() throws Exception {
		logIn();
		// Entry 2 of a track's context menu leads to a dialog whose positive button starts a new
		// playlist and whose items are the existing playlists.
		longClick(Tracks.class, "Headlights", 2);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		name("Road Trip");

		// Creating the playlist shows a ProgressPopup; once it closes, both the local library and
		// the server must hold the one-track playlist.
		waitFor("the answer", progressClosed());
		assertTrue(playlistIs("Road Trip", headlights).call());
		assertEquals(Arrays.asList(headlights), server.playlistTracks(user, "Road Trip"));
	}

	@Test
	public void tracksAreAddedToAnExistingPlaylist() throws Exception {
		logIn();
		longClick(Tracks.class, "Headlights", 2);
		// Item 0 of the dialog is Favourites, the only playlist this user has.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);

		waitFor("the server's playlist", new Callable<Boolean>() {
			public Boolean call() {
				// The track is appended after the playlist's two tracks, not inserted at the
				// front.
				return server.playlistTracks(user, "Favourites").equals(Arrays.asList(nightRoads, lowTide, headlights));
			}
		});
		// Both the loaded audio list and the stored size must count the added track.
		assertEquals(3, local("Favourites").getAudios().size());
		assertEquals(3, local("Favourites").getSize());
	}

	@Test
	public void aPlaylistWithoutANameIsRefused() throws Exception {
		logIn();
		longClick(Tracks.class, "Headlights", 2);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		name("");

		waitFor("the answer", progressClosed());
		// An empty name leaves the server without such a playlist and leaves Favourites as the
		// only non-dynamic playlist in the local library.
		assertNull(server.playlistTracks(user, ""));
		assertEquals(1, GenericDAO.getInstance().search(Playlist.class, new NotDynamicPlaylistFilter(), false).size());
	}

	@Test
	public void aSmartPlaylistIsEditedAndSaved() throws Exception {
		logIn();
		// Entry 3 opens the CreatePlaylist editor; started from a track, it lists all four tracks
		// in the order asserted next.
		longClick(Tracks.class, "Night Roads", 3);
		ActivityController<CreatePlaylist> editor = open(CreatePlaylist.class);
		DragSortListView list = (DragSortListView) editor.get().findViewById(R.id.list);
		assertEquals(Arrays.asList("Night Roads", "Headlights", "Low Tide", "Shortwave"), names(list));

		// Moving Shortwave from row 3 to row 0 gives Shortwave, Night Roads, Headlights, Low Tide;
		// removing row 2 then drops Headlights, leaving the order asserted at the end.
		list.moveItem(3, 0);
		list.removeItem(2);
		// Advances the main looper a second so any delayed work the move and the removal posted
		// runs before Save.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		editor.get().onOptionsItemSelected(new RoboMenuItem(R.id.save));
		name("Mix");

		// Held in a final local because the anonymous Callable can only read final locals.
		final CreatePlaylist closing = editor.get();
		waitFor("the editor to close", new Callable<Boolean>() {
			public Boolean call() {
				return closing.isFinishing();
			}
		});
		assertEquals(Arrays.asList(shortwave, nightRoads, lowTide), server.playlistTracks(user, "Mix"));
		assertTrue(playlistIs("Mix", shortwave, nightRoads, lowTide).call());
	}

	@Test
	public void uniqueModesKeepOneTrackPerArtistOrAlbum() throws Exception {
		logIn();
		// Started from an artist, entry 3 keeps one track per artist: The Lanterns gives only
		// Night Roads and Cold Static only Shortwave.
		longClick(Artists.class, "The Lanterns", 3);
		assertEquals(Arrays.asList("Night Roads", "Shortwave"), names((AbsListView) open(CreatePlaylist.class).get().findViewById(R.id.list)));

		// Started from an album, it keeps one track per album: Headlights is dropped because Night
		// Roads already stands for that album, while Harbor Lights and Signal Drift give Low Tide
		// and Shortwave.
		longClick(Albums.class, "Night Roads", 3);
		assertEquals(Arrays.asList("Night Roads", "Low Tide", "Shortwave"), names((AbsListView) open(CreatePlaylist.class).get().findViewById(R.id.list)));
	}

	@Test
	public void aPlaylistIsPlayedReorderedAndTrimmed() throws Exception {
		logIn();
		ActivityController<PlaylistTracks> screen = openPlaylist("Favourites", "Night Roads", "Low Tide");
		DragSortListView list = (DragSortListView) screen.get().findViewById(R.id.list);

		// Play all queues both tracks in playlist order and starts the first.
		click(screen.get(), "Play all");
		waitFor("Night Roads to play", playing("Night Roads"));
		assertEquals(2, app().getQueue().getAudios().size());
		assertEquals("Low Tide", app().getQueue().getAudios().get(1).getName());

		// Clicking a row plays that track; after moveItem(1, 0) the order is Low Tide, Night
		// Roads, so row 1 then plays Night Roads.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		waitFor("Low Tide to play", playing("Low Tide"));
		list.moveItem(1, 0);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		waitFor("Night Roads to play", playing("Night Roads"));
		// Removing row 1 leaves only Low Tide, which is the list the server must end up with.
		list.removeItem(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Set from the receiver, which, as an anonymous class, can only change a captured local
		// through an array element.
		final boolean[] pushed = new boolean[1];
		// The downloadedOrDeleted broadcast is taken as the sign that the edits were pushed.
		LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				pushed[0] = true;
			}
		}, new IntentFilter("com.pelratro.mmc.downloadedOrDeleted"));
		// Pausing the screen is what starts the push of the edits.
		screen.pause();
		// The user comes straight back while the edits are pushed, then leaves again unedited.
		screen.resume();

		waitFor("the edits to be pushed", new Callable<Boolean>() {
			public Boolean call() {
				return pushed[0];
			}
		});
		assertEquals(Arrays.asList(lowTide), server.playlistTracks(user, "Favourites"));
		// The quick resume must not have finished the screen, and a second pause without new edits
		// must push nothing; screenIdle ensures any such push has had its chance to run.
		waitFor("the screen's work to end", screenIdle());
		assertFalse(screen.get().isFinishing());
		// Reset so that only a broadcast caused by the second pause can set it.
		pushed[0] = false;
		screen.pause();
		waitFor("the screen's work to end", screenIdle());
		assertFalse(pushed[0]);
	}

	@Test
	public void offlineATrackNotOnTheDeviceIsOnlyQueued() throws Exception {
		logIn();
		click(openPlaylist("Favourites", "Night Roads", "Low Tide").get(), "Play all");
		// The device loses its network; the user opens the app again, then the playlist.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Starting again through LoginProgress opens a new Main, so the field is reassigned before
		// any tab is turned.
		start(LoginProgress.class);
		main = open(Main.class).get();
		DragSortListView list = (DragSortListView) openPlaylist("Favourites", "Night Roads", "Low Tide").get().findViewById(R.id.list);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Its menu has no Play entry there: the first one queues it at the end.
		((AbsListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_context_menu)).performItemClick(null, 0, 0);
		idle();

		// Play all had queued two tracks, so the queued copy of Night Roads lands at index 2 while
		// the current position stays on the first track.
		assertEquals("Night Roads", app().getQueue().getAudios().get(2).getName());
		assertEquals(0, app().getQueue().getCurrentPosition());
	}

	@Test
	public void aFreeUsersTracksPastTheTierStayInTheCloud() throws Exception {
		// Seeds its own user instead of calling logIn: 252 small tracks, so that the playlist's
		// tracks, 251 and 252, fall past the free tier.
		user = "user" + (++users) + "@example.com";
		server.addUser(user, "secret", "Ann Lee");
		int[] ids = new int[252];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = server.addTrack(user, "The Lanterns", "Night Roads", "Track " + (i + 1), new byte[16000]);
		}
		// ids[250] and ids[251] are the tracks named Track 251 and Track 252.
		server.addPlaylist(user, "Past the tier", ids[250], ids[251]);
		signIn();
		shadowOf(main).clickMenuItem(R.id.account);
		Activity account = follow(com.pelratro.mmc.view.fragment.Account.class);
		// The Account screen counts every stored track, including those past the tier.
		assertEquals("252", ((TextView) account.findViewById(R.id.tracks_stored)).getText().toString());

		ActivityController<PlaylistTracks> screen = openPlaylist("Past the tier", "Track 251", "Track 252");
		DragSortListView list = (DragSortListView) screen.get().findViewById(R.id.list);
		click(screen.get(), "Play all");
		// Play all on tracks past the tier shows an upgrade popup instead of playing.
		assertTrue(ShadowDialog.getLatestDialog() instanceof UpgradePopup);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		// Clicking one such row plays nothing: a toast says the track is in the cloud and the
		// queue stays empty.
		assertEquals(app().getString(R.string.cloud_track_message), ShadowToast.getTextOfLatestToast());
		assertTrue(app().getQueue().getAudios().isEmpty());

		AbsListView tracks = list(Tracks.class, "Track 1");
		int row = position(tracks, "Track 1");
		tracks.performItemClick(tracks.getAdapter().getView(row, null, tracks), row, 0);
		// A track within the tier still plays from the Tracks tab.
		waitFor("Track 1 to play", playing("Track 1"));
	}

	/**
	 * A new user whose library on the server holds four tracks on three albums by two artists and
	 * the playlist Favourites (Night Roads, Low Tide), logged in with email and password.
	 */
	private void logIn() throws Exception {
		user = "user" + (++users) + "@example.com";
		server.addUser(user, "secret", "Ann Lee");
		// Headlights shares Night Roads' album and artist, Low Tide shares only its artist, and
		// Shortwave shares neither; the unique-mode test depends on this layout.
		nightRoads = server.addTrack(user, "The Lanterns", "Night Roads", "Night Roads", new byte[64000]);
		headlights = server.addTrack(user, "The Lanterns", "Night Roads", "Headlights", new byte[64000]);
		lowTide = server.addTrack(user, "The Lanterns", "Harbor Lights", "Low Tide", new byte[64000]);
		shortwave = server.addTrack(user, "Cold Static", "Signal Drift", "Shortwave", new byte[64000]);
		server.addPlaylist(user, "Favourites", nightRoads, lowTide);
		signIn();
	}

	/** Signs the user in with email and password; Main shows. */
	private void signIn() throws Exception {
		Credentials credentials = start(Credentials.class);
		((EditText) credentials.findViewById(R.id.username)).setText(user);
		((EditText) credentials.findViewById(R.id.password)).setText("secret");
		// The login leads through LoginProgress to a new Main, which replaces the field.
		credentials.findViewById(R.id.login).performClick();
		follow(LoginProgress.class);
		main = open(Main.class).get();
	}

	/** Long-clicks the row named so in the fragment's list, then picks the context menu entry. */
	private void longClick(Class<? extends Fragment> fragment, String row, int entry) throws Exception {
		AbsListView list = list(fragment, row);
		int position = position(list, row);
		// Calls the listener directly with a null view, so the listener is expected to need only
		// the position.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		AbsListView menu = (AbsListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_context_menu);
		menu.performItemClick(null, entry, 0);
		// Idles so the chosen entry's work, and any dialog it opens, runs before the caller reads
		// the latest dialog.
		idle();
	}

	/**
	 * Turns Main's pager to the fragment's tab (through the next tab for the first one, whose list
	 * loads only once a page change marks it showing); returns its list (or grid) once it shows
	 * the row named so.
	 */
	private AbsListView list(Class<? extends Fragment> fragment, final String row) throws Exception {
		// The index in this list is used as the pager position, so the list must follow the order
		// of Main's tabs.
		int tab = Arrays.<Class<?>>asList(Tracks.class, Albums.class, Artists.class, Playlists.class).indexOf(fragment);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab + 1);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab);
		idle();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (fragment.isInstance(f)) {
				// Playlists shows a grid, the other tabs a list.
				final AbsListView list = (AbsListView) f.getView().findViewById(fragment == Playlists.class ? R.id.grid : R.id.list);
				waitFor(row + " in " + fragment.getSimpleName(), new Callable<Boolean>() {
					public Boolean call() {
						return position(list, row) >= 0;
					}
				});
				return list;
			}
		}
		// Reached when no attached fragment is of the class asked for.
		throw new AssertionError(fragment.getSimpleName() + " not shown");
	}

	/** Opens the playlist from the Playlists tab; returns its screen once it lists these tracks. */
	private ActivityController<PlaylistTracks> openPlaylist(String name, final String... tracks) throws Exception {
		AbsListView grid = list(Playlists.class, name);
		// The grid click opens PlaylistTracks; the wait covers its loading, so callers get a
		// screen that already shows exactly these names in this order.
		grid.performItemClick(null, position(grid, name), 0);
		ActivityController<PlaylistTracks> screen = open(PlaylistTracks.class);
		final DragSortListView list = (DragSortListView) screen.get().findViewById(R.id.list);
		waitFor("the tracks", new Callable<Boolean>() {
			public Boolean call() {
				return names(list).equals(Arrays.asList(tracks));
			}
		});
		return screen;
	}

	/** Clicks the activity's button with that text. */
	private static void click(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Takes the first view found; with no match, get(0) throws.
		found.get(0).performClick();
		idle();
	}

	private static Callable<Boolean> playing(final String name) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Compares the player's current media by name; null media means nothing is loaded
				// yet, so the check fails.
				return SongPlayer.getInstance().getMedia() != null && SongPlayer.getInstance().getMedia().getName().equals(name);
			}
		};
	}

	/** No thread of the playlist screen (its reload or its push of the edits) is running; what they posted has run. */
	private static Callable<Boolean> screenIdle() {
		return new Callable<Boolean>() {
			public Boolean call() {
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					// Nested and anonymous classes of PlaylistTracks have names of the form
					// PlaylistTracks$..., so any live thread of such a class means the screen
					// still has work running.
					if (thread.getClass().getName().startsWith(PlaylistTracks.class.getName() + "$")) {
						return false;
					}
				}
				// The main looper runs only once those threads are gone, so whatever they posted
				// is applied before the wait ends.
				idle();
				return true;
			}
		};
	}

	/** Types the name into the NamePopup and presses OK. */
	private static void name(String name) {
		// Idles first so the popup opened by the preceding click is the latest dialog.
		idle();
		NamePopup popup = (NamePopup) ShadowDialog.getLatestDialog();
		((EditText) popup.findViewById(R.id.name)).setText(name);
		popup.findViewById(R.id.ok).performClick();
	}

	private static Playlist local(String name) {
		// The search yields list entries; getById re-reads the match, which is returned as a
		// Playlist whose audios the tests read. Returns null when no non-dynamic playlist has the
		// name.
		for (ListModel playlist : GenericDAO.getInstance().search(Playlist.class, new NotDynamicPlaylistFilter(), false)) {
			if (name.equals(playlist.getName())) {
				return (Playlist) GenericDAO.getInstance().getById(playlist, false);
			}
		}
		return null;
	}

	/** The ProgressPopup of a loader has closed, its work done. */
	private static Callable<Boolean> progressClosed() {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Fails while a later dialog is the latest one, or while the popup still shows.
				return ShadowDialog.getLatestDialog() instanceof ProgressPopup && !ShadowDialog.getLatestDialog().isShowing();
			}
		};
	}

	/** The playlist of that name is in the app's library with these tracks in this order. */
	private static Callable<Boolean> playlistIs(final String name, final int... ids) {
		return new Callable<Boolean>() {
			public Boolean call() {
				Playlist playlist = local(name);
				List<String> expected = new ArrayList<String>();
				for (int id : ids) {
					// Ids are compared as strings because the audios give their ids as strings.
					expected.add(String.valueOf(id));
				}
				List<String> actual = new ArrayList<String>();
				// A missing playlist gives an empty list, so the check then holds only when no ids
				// are expected.
				for (int i = 0; playlist != null && i < playlist.getAudios().size(); i++) {
					actual.add(playlist.getAudios().get(i).getId());
				}
				return actual.equals(expected);
			}
		};
	}
}
