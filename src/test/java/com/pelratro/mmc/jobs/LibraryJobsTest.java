/*
 * End-to-end tests of the music library flow. Each test creates a fresh account on the test server
 * with four tracks and a playlist, then logs in through the Credentials and LoginProgress screens.
 * From there it drives Main's tabs, the album, artist and search screens, pull-to-refresh, resume
 * and deletions, and checks rows, the queue, the local database and the server's contents. A row
 * is read as the visible texts of its adapter view joined by " | ", and every check on content
 * that loads asynchronously polls through waitFor until the expected row appears. logInWithLibrary
 * must run first in every test, since it sets user, trackIds and mainScreen, which the later steps
 * and assertions read.
 */
package com.pelratro.mmc.jobs;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;

import com.pelratro.mmc.AppTestBase;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Playlist;
import com.pelratro.mmc.player.SongPlayer;
import com.pelratro.mmc.synchronize.Synchronize;
import com.pelratro.mmc.view.activity.Credentials;
import com.pelratro.mmc.view.activity.LoginProgress;
import com.pelratro.mmc.view.dialog.ProgressPopup;
import com.pelratro.mmc.view.fragment.Albums;
import com.pelratro.mmc.view.fragment.AlbumsByArtist;
import com.pelratro.mmc.view.fragment.Artists;
import com.pelratro.mmc.view.fragment.BiographyFrament;
import com.pelratro.mmc.view.fragment.CollectionFragment;
import com.pelratro.mmc.view.fragment.ConcertsFragment;
import com.pelratro.mmc.view.fragment.Main;
import com.pelratro.mmc.view.fragment.MyMusicSearch;
import com.pelratro.mmc.view.fragment.Playlists;
import com.pelratro.mmc.view.fragment.SimilarFragment;
import com.pelratro.mmc.view.fragment.Tracks;
import com.pelratro.mmc.view.fragment.TracksByAlbum;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LibraryJobsTest extends AppTestBase {
	/**
	 * Shared across tests so that no two tests in a run use the same account name.
	 */
	private static int users;
	private String user;
	/**
	 * Server ids of the four tracks in the order logInWithLibrary adds them: 0 Night Roads, 1
	 * Headlights, 2 Low Tide, 3 Shortwave.
	 */
	private int[] trackIds;
	/**
	 * Kept so a test can recreate Main, as a screen rotation does.
	 */
	private ActivityController<Main> mainScreen;

	@Test
	public void browseMyMusicListsTheLibrary() throws Exception {
		Main main = logInWithLibrary();

		// Tab positions used throughout: 0 Tracks, 1 Albums, 2 Artists, 3 Playlists.
		AbsListView tracks = tab(main, 0, Tracks.class);
		// Each track row reads "title | artist". Waiting for the last expected row makes sure the
		// whole list has loaded before it is compared.
		assertEquals(Arrays.asList("Headlights | The Lanterns", "Low Tide | The Lanterns", "Night Roads | The Lanterns", "Shortwave | Cold Static"),
				waitForRows(tracks, "Shortwave | Cold Static"));
		assertEquals(Arrays.asList("Harbor Lights | The Lanterns", "Night Roads | The Lanterns", "Signal Drift | Cold Static"),
				waitForRows(tab(main, 1, Albums.class), "Signal Drift | Cold Static"));
		assertEquals(Arrays.asList("Cold Static", "The Lanterns"), waitForRows(tab(main, 2, Artists.class), "The Lanterns"));
		// The "Recently added" playlist is listed ahead of the account's own playlist.
		assertEquals(Arrays.asList("Recently added", "Drive"), waitForRows(tab(main, 3, Playlists.class), "Drive"));

		// Fetched again because showing the other tabs moved the pager away from Tracks.
		tracks = tab(main, 0, Tracks.class);
		tap(tracks, "Low Tide | The Lanterns");
		assertEquals("Low Tide", SongPlayer.getInstance().getMedia().getName());
		// A long press opens the context menu as a dialog, whose rows are read through
		// contextMenu.
		longPress(tracks, "Low Tide | The Lanterns");
		assertEquals(Arrays.asList("Play", "Add to queue", "Add to playlist", "Create smart playlist", "Download to device", "Delete from account"),
				rows(contextMenu()));

		// Tapping an album starts TracksByAlbum, and follow picks up the started activity.
		tap(tab(main, 1, Albums.class), "Night Roads | The Lanterns");
		TracksByAlbum album = follow(TracksByAlbum.class);
		assertEquals("Night Roads", ((TextView) album.findViewById(R.id.albumTitle)).getText().toString());
	}

	@Test
	public void myMusicListsTheShownTabAfterTheScreenTurns() throws Exception {
		logInWithLibrary();
		// recreate() destroys and rebuilds Main as a configuration change does. The Albums tab is
		// then shown from the rebuilt pager.
		Main main = mainScreen.recreate().get();

		assertEquals(Arrays.asList("Harbor Lights | The Lanterns", "Night Roads | The Lanterns", "Signal Drift | Cold Static"),
				waitForRows(tab(main, 1, Albums.class), "Signal Drift | Cold Static"));
	}

	@Test
	public void albumPageShowsItsTracksAndSimilarAlbums() throws Exception {
		Main main = logInWithLibrary();
		tap(tab(main, 1, Albums.class), "Night Roads | The Lanterns");
		TracksByAlbum album = follow(TracksByAlbum.class);

		// Album page rows lead with the track number, and the expected order follows those numbers
		// rather than the titles.
		assertEquals(Arrays.asList("1 | Night Roads | The Lanterns", "2 | Headlights | The Lanterns"),
				waitForRows(list(page(album, 0, CollectionFragment.class), R.id.list), "2 | Headlights | The Lanterns"));
		// The album's similar page lists the artist's other album.
		assertEquals(Arrays.asList("Harbor Lights | The Lanterns"),
				waitForRows(list(page(album, 1, SimilarFragment.class), R.id.similarList), "Harbor Lights | The Lanterns"));
	}

	@Test
	public void albumPageRowMenuWorksAfterTheScreenTurns() throws Exception {
		Main main = logInWithLibrary();
		tap(tab(main, 1, Albums.class), "Night Roads | The Lanterns");
		// open returns the controller of the started TracksByAlbum. It is recreated here so that
		// the row menu is exercised on the rebuilt activity.
		TracksByAlbum album = open(TracksByAlbum.class).recreate().get();

		longPress(list(page(album, 0, CollectionFragment.class), R.id.list), "2 | Headlights | The Lanterns");
		tap(contextMenu(), "Add to queue");

		// Only the long-pressed track is expected in the queue.
		assertEquals(Arrays.asList("Headlights"), names(app().getQueue().getAudios()));
	}

	@Test
	public void artistPageShowsAlbumsBiographyConcertsAndSimilarArtists() throws Exception {
		Main main = logInWithLibrary();
		tap(tab(main, 2, Artists.class), "The Lanterns");
		AlbumsByArtist artist = follow(AlbumsByArtist.class);

		assertEquals(Arrays.asList("Harbor Lights | The Lanterns", "Night Roads | The Lanterns"),
				waitForRows(list(page(artist, 0, CollectionFragment.class), R.id.list), "Night Roads | The Lanterns"));
		// The biography fills in asynchronously, so the test polls until its text is non-empty
		// before reading it.
		final TextView bio = (TextView) page(artist, 1, BiographyFrament.class).findViewById(R.id.bioContent);
		waitFor("biography", new Callable<Boolean>() {
			public Boolean call() {
				return bio.getText().length() > 0;
			}
		});
		assertTrue(bio.getText().toString().startsWith("The Lanterns are a four-piece rock band"));
		// Concert rows load asynchronously, so the test waits for exactly two.
		final AbsListView concerts = list(page(artist, 2, ConcertsFragment.class), R.id.concertsList);
		waitFor("concerts", new Callable<Boolean>() {
			public Boolean call() {
				return rows(concerts).size() == 2;
			}
		});
		// The row text is passed as the assertion message, so a failure shows the actual text.
		assertTrue(rows(concerts).get(1), rows(concerts).get(1).endsWith("The Vic | Chicago, US"));
		// Tapping a concert is expected to start an ACTION_VIEW intent for its ticket page;
		// nextStarted returns that intent.
		tap(concerts, rows(concerts).get(0));
		Intent open = nextStarted();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("https://tickets.example/lanterns/boston", open.getDataString());
		assertEquals(Arrays.asList("Cold Static"), waitForRows(list(page(artist, 3, SimilarFragment.class), R.id.similarList), "Cold Static"));
	}

	@Test
	public void artistPageAlbumMenuWorksAfterTheScreenTurns() throws Exception {
		Main main = logInWithLibrary();
		tap(tab(main, 2, Artists.class), "The Lanterns");
		// As on the album page, the artist page is recreated before the long press.
		AlbumsByArtist artist = open(AlbumsByArtist.class).recreate().get();

		longPress(list(page(artist, 0, CollectionFragment.class), R.id.list), "Night Roads | The Lanterns");
		tap(contextMenu(), "Add to queue");

		// Queueing an album adds all its tracks in album order: Night Roads, then Headlights.
		assertEquals(Arrays.asList("Night Roads", "Headlights"), names(app().getQueue().getAudios()));
	}

	@Test
	public void searchMyMusicFindsTracksAlbumsAndArtists() throws Exception {
		MyMusicSearch search = openSearch();
		ViewPager tabs = (ViewPager) search.findViewById(R.id.pager);

		submit(search, "night");
		// "night" matches a track and an album, and the pager stays on Tracks (0).
		assertEquals(0, tabs.getCurrentItem());
		assertEquals(Arrays.asList("Night Roads | The Lanterns"), rows(list(page(search, 0, MyMusicSearch.MyMusicSearchTracks.class), R.id.tracks)));
		assertEquals(Arrays.asList("Night Roads | The Lanterns"), rows(list(page(search, 1, MyMusicSearch.MyMusicSearchAlbums.class), R.id.albums)));
		submit(search, "lantern");
		// For "lantern" the pager is expected to turn to Artists (2).
		assertEquals(2, tabs.getCurrentItem());
		assertEquals(Arrays.asList("The Lanterns"), rows(list(page(search, 2, MyMusicSearch.MyMusicSearchArtists.class), R.id.artists)));
		submit(search, "zzz");
		// A query with no match must empty all three result lists rather than keep the previous
		// results.
		for (int id : new int[] { R.id.tracks, R.id.albums, R.id.artists }) {
			assertEquals(0, rows((AbsListView) search.findViewById(id)).size());
		}
	}

	@Test
	public void searchMyMusicAfterTheScreenTurns() throws Exception {
		// Search is opened through Main's options menu, and the search activity is recreated
		// before any query.
		logInWithLibrary().onOptionsItemSelected(new RoboMenuItem(R.id.search));
		MyMusicSearch search = open(MyMusicSearch.class).recreate().get();

		submit(search, "night");

		assertEquals(Arrays.asList("Night Roads | The Lanterns"), rows(list(page(search, 0, MyMusicSearch.MyMusicSearchTracks.class), R.id.tracks)));
	}

	@Test
	public void searchNeedsTwoCharacters() throws Exception {
		MyMusicSearch search = openSearch();
		submit(search, "night");

		// A one-character query shows a warning dialog and leaves the earlier "night" results
		// untouched.
		submit(search, "n");

		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Please enter at least two characters."));
		assertEquals(Arrays.asList("Night Roads | The Lanterns"), rows((AbsListView) search.findViewById(R.id.tracks)));
	}

	@Test
	public void pullToRefreshShowsServerChanges() throws Exception {
		Main main = logInWithLibrary();
		final AbsListView tracks = tab(main, 0, Tracks.class);
		waitForRows(tracks, "Shortwave | Cold Static");
		// After the first load, the server gains a track and loses Low Tide (trackIds[2]), so only
		// a refresh can show either change.
		server.addTrack(user, "The Lanterns", "Harbor Lights", "Ferry Song", new byte[64000]);
		server.deleteTrack(trackIds[2]);

		// pull calls the SwipeRefreshLayout listener directly, and the same list view is then
		// expected to show the new rows.
		pull(main, Tracks.class);

		assertEquals(Arrays.asList("Ferry Song | The Lanterns", "Headlights | The Lanterns", "Night Roads | The Lanterns", "Shortwave | Cold Static"),
				waitForRows(tracks, "Ferry Song | The Lanterns"));
	}

	@Test
	public void resumingTheAppSyncsServerChanges() throws Exception {
		Main main = logInWithLibrary();
		AbsListView albums = tab(main, 1, Albums.class);
		waitForRows(albums, "Signal Drift | Cold Static");
		// A track by a new artist on a new album appears on the server while Main is showing.
		server.addTrack(user, "Okafor Brass", "Blue Hour", "Morning Horns", new byte[64000]);

		// Runs Main through a full pause, stop, restart, start and resume, as leaving the app and
		// coming back does.
		Instrumentation host = new Instrumentation();
		host.callActivityOnPause(main);
		host.callActivityOnStop(main);
		host.callActivityOnRestart(main);
		host.callActivityOnStart(main);
		host.callActivityOnResume(main);

		assertEquals(Arrays.asList("Blue Hour | Okafor Brass", "Harbor Lights | The Lanterns", "Night Roads | The Lanterns", "Signal Drift | Cold Static"),
				waitForRows(albums, "Blue Hour | Okafor Brass"));
	}

	@Test
	public void syncEngineBringsTheAccountsLibrary() throws Exception {
		logInWithLibrary();

		assertTrue(MyMusicCloud.getInstance().isUserHasContent());
		assertEquals(Arrays.asList("Headlights", "Low Tide", "Night Roads", "Shortwave"), names(GenericDAO.getInstance().getAll(Audio.class)));
		assertEquals(Arrays.asList("Night Roads", "Shortwave"), playlist("Drive"));
		// recently_added holds the tracks in the reverse of the order logInWithLibrary adds them,
		// so Shortwave, added last, comes first.
		assertEquals(Arrays.asList("Shortwave", "Low Tide", "Headlights", "Night Roads"), playlist("recently_added"));
		// Both sync markers must be set after the first sync.
		assertTrue(MyMusicCloud.getInstance().getQueue().getTimestampServer() > 0);
		assertTrue(MyMusicCloud.getInstance().getLongValueByKey("SYNC_ART_PAGING_DATE") > 0);

		// Removes Headlights (trackIds[1]) on the server. A direct sync then drops it locally.
		server.deleteTrack(trackIds[1]);
		Synchronize.getInstance().sync();

		assertEquals(Arrays.asList("Low Tide", "Night Roads", "Shortwave"), names(GenericDAO.getInstance().getAll(Audio.class)));
	}

	@Test
	public void syncReadsEveryLibraryPage() throws Exception {
		logInWithLibrary();
		// With the four existing tracks this makes 505 tracks on the server, so the sync must read
		// more than one library page.
		for (int i = 0; i < 501; i++) {
			server.addTrack(user, "Mira Vale", "Paper Skies", "Take " + i, new byte[16]);
		}

		Synchronize.getInstance().sync();

		// a free user: 250 playable tracks, the rest kept as cloud tracks
		assertEquals(250, GenericDAO.getInstance().getSize(Audio.class));
		// The second count, 255, is the 505 tracks less the 250 playable ones.
		assertEquals(255, GenericDAO.getInstance().getSize(Audio.class, null, false, true));
	}

	@Test
	public void deleteATrackFromTheAccount() throws Exception {
		Main main = logInWithLibrary();

		// deleteFromTab confirms the delete and waits until the row leaves the list.
		deleteFromTab(main, 0, Tracks.class, "Headlights | The Lanterns");

		assertEquals(Arrays.asList("Low Tide | The Lanterns", "Night Roads | The Lanterns", "Shortwave | Cold Static"), rows(tab(main, 0, Tracks.class)));
		assertEquals(Arrays.asList("Low Tide", "Night Roads", "Shortwave"), names(GenericDAO.getInstance().getAll(Audio.class)));
		// The server keeps the other three files, compared in the order it returns them.
		assertEquals(Arrays.asList("Night Roads (file)", "Low Tide (file)", "Shortwave (file)"), server.trackNames(user));
		assertEquals("Deleted successfully.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteAPlaylistAnAlbumOrAnArtistFromTheAccount() throws Exception {
		Main main = logInWithLibrary();

		// The deletes run one after another, and each waits for its row to leave before the next
		// one starts.
		deleteFromTab(main, 3, Playlists.class, "Drive");
		deleteFromTab(main, 1, Albums.class, "Harbor Lights | The Lanterns");
		deleteFromTab(main, 2, Artists.class, "Cold Static");

		// Deleting the album Harbor Lights drops Low Tide, and deleting the artist Cold Static
		// drops Shortwave, which leaves two tracks.
		assertEquals(Arrays.asList("Headlights", "Night Roads"), names(GenericDAO.getInstance().getAll(Audio.class)));
		assertEquals(Arrays.asList("Night Roads (file)", "Headlights (file)"), server.trackNames(user));
		// null means the server no longer holds the Drive playlist.
		assertEquals(null, server.playlistTracks(user, "Drive"));
		// Only the built-in playlists remain.
		assertEquals(Arrays.asList("most_played", "recently_added", "recently_purchased"), names(GenericDAO.getInstance().getAll(Playlist.class)));
	}

	@Test
	public void deleteOfContentAlreadyGoneFromTheServerIsRefused() throws Exception {
		Main main = logInWithLibrary();
		AbsListView tracks = tab(main, 0, Tracks.class);
		waitForRows(tracks, "Headlights | The Lanterns");
		longPress(tracks, "Headlights | The Lanterns");
		tap(contextMenu(), "Delete from account");
		// The track is deleted on the server after the confirmation dialog opens but before the
		// confirm, so the app's delete meets content that is already gone.
		server.deleteTrack(trackIds[1]);

		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		// The delete has ended once the latest dialog is the progress popup and that popup has
		// closed.
		waitFor("the delete to end", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof ProgressPopup && !ShadowDialog.getLatestDialog().isShowing();
			}
		});

		// No toast appears, unlike the "Deleted successfully." shown after a completed delete.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	private MyMusicSearch openSearch() throws Exception {
		Main main = logInWithLibrary();
		// Simulates choosing the search item in Main's options menu.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		return follow(MyMusicSearch.class);
	}

	private static List<String> playlist(String name) {
		// Finds the playlist by name among all stored playlists, then reloads it by id to get its
		// tracks. Fails the test if no playlist has that name.
		for (ListModel p : GenericDAO.getInstance().getAll(Playlist.class)) {
			if (p.getName().equals(name)) {
				return names(((Playlist) GenericDAO.getInstance().getById(p, false)).getAudios());
			}
		}
		throw new AssertionError("no playlist " + name);
	}

	private void deleteFromTab(Main main, int position, Class<? extends Fragment> fragment, final String row) throws Exception {
		final AbsListView list = tab(main, position, fragment);
		waitForRows(list, row);
		longPress(list, row);
		tap(contextMenu(), "Delete from account");
		// The confirm button lives in the latest dialog, the one opened by the menu entry.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		waitFor(row + " to leave", new Callable<Boolean>() {
			public Boolean call() {
				return !rows(list).contains(row);
			}
		});
	}

	/** A new user whose library on the server holds four tracks on three albums by two artists and a playlist, logged in. */
	private Main logInWithLibrary() throws Exception {
		// The counter is pre-incremented, so the first account name built is "user1".
		user = "user" + (++users) + "@example.com";
		server.addUser(user, "secret", "Ann Lee");
		trackIds = new int[] {
				server.addTrack(user, "The Lanterns", "Night Roads", "Night Roads", new byte[64000]),
				server.addTrack(user, "The Lanterns", "Night Roads", "Headlights", new byte[64000]),
				server.addTrack(user, "The Lanterns", "Harbor Lights", "Low Tide", new byte[64000]),
				server.addTrack(user, "Cold Static", "Signal Drift", "Shortwave", new byte[64000]) };
		// Drive holds Night Roads and Shortwave.
		server.addPlaylist(user, "Drive", trackIds[0], trackIds[3]);
		Credentials credentials = start(Credentials.class);
		((EditText) credentials.findViewById(R.id.username)).setText(user);
		((EditText) credentials.findViewById(R.id.password)).setText("secret");
		credentials.findViewById(R.id.login).performClick();
		// Login passes through LoginProgress before Main, and both activities are followed in that
		// order.
		follow(LoginProgress.class);
		// The controller is kept in mainScreen so that tests can recreate Main.
		mainScreen = open(Main.class);
		return mainScreen.get();
	}

	private static List<String> names(List<ListModel> models) {
		List<String> names = new ArrayList<String>();
		for (ListModel m : models) {
			names.add(m.getName());
		}
		return names;
	}

	/** Shows a tab of Main, as a swipe or a tap on its title does; returns its list. */
	private static AbsListView tab(Main main, int position, Class<? extends Fragment> fragment) {
		View view = page(main, position, fragment);
		// A tab shows either a list or a grid; the list id is tried first.
		return list(view, view.findViewById(R.id.list) != null ? R.id.list : R.id.grid);
	}

	/** Shows a page of an activity's pager; returns the view of its fragment. */
	private static View page(FragmentActivity activity, int position, Class<? extends Fragment> fragment) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
		// Lets the pager's fragment work run so that the page's fragment and its view exist before
		// the search for them.
		idle();
		// The first fragment of the given class is returned; other pages the pager keeps are
		// skipped.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (fragment.isInstance(f)) {
				return f.getView();
			}
		}
		throw new AssertionError(fragment.getSimpleName() + " not shown");
	}

	private static AbsListView list(View view, int id) {
		return (AbsListView) view.findViewById(id);
	}

	/** Pulls a tab's list down, as the user's swipe makes SwipeRefreshLayout call its listener. */
	private static void pull(Main main, Class<? extends Fragment> fragment) throws Exception {
		// Every fragment of that class gets the call, not only the first.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (fragment.isInstance(f)) {
				SwipeRefreshLayout layout = (SwipeRefreshLayout) f.getView().findViewById(R.id.pullToRefresh);
				// The refresh listener has no public getter, so it is read from
				// SwipeRefreshLayout's private mListener field.
				Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
				listener.setAccessible(true);
				// Refreshing is switched on before the listener runs, matching the state a real
				// pull leaves the layout in.
				layout.setRefreshing(true);
				((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
			}
		}
	}

	/** Types a query into the search field and submits it. */
	private static void submit(FragmentActivity activity, String query) {
		// Takes the first SearchView found anywhere in the window. Passing true to setQuery also
		// submits the query.
		find(activity.getWindow().getDecorView(), SearchView.class).setQuery(query, true);
		idle();
	}

	/**
	 * Depth-first search that can match the root itself, returns the first view of the type, and
	 * returns null if there is none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits until the list shows the row; returns its rows, without the pending row while more load. */
	private static List<String> waitForRows(final AbsListView list, final String row) throws Exception {
		try {
			waitFor("row " + row, new Callable<Boolean>() {
				public Boolean call() {
					return rows(list).contains(row);
				}
			});
		} catch (AssertionError e) {
			// The rethrown error appends the rows present at the timeout, such as "row X among [A,
			// B]", to show what loaded instead.
			throw new AssertionError(e.getMessage() + " among " + rows(list));
		}
		// The rows are read again after the wait, so the result reflects the list at that moment.
		return rows(list);
	}

	private static void tap(AbsListView list, String row) throws Exception {
		// The row is waited for first, so indexOf is never -1 here.
		int position = waitForRows(list, row).indexOf(row);
		// Fires the item click with a fresh row view built by the adapter and that row's item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		idle();
	}

	private static void longPress(AbsListView list, String row) throws Exception {
		int position = waitForRows(list, row).indexOf(row);
		// Calls the long-click listener directly, so the list must have one set.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
		idle();
	}

	/** The context menu the app shows. */
	private static AbsListView contextMenu() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails the test if the latest dialog has already closed.
		assertTrue(dialog.isShowing());
		return (AbsListView) dialog.findViewById(R.id.listview_context_menu);
	}

	/** The texts of each row the list shows, but for the pending row of a list that loads more. */
	private static List<String> rows(AbsListView list) {
		List<String> rows = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		// A list with no adapter gives an empty result.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			String text = texts(adapter.getView(i, null, list));
			// A row reading exactly "Loading..." is the pending row of a list still loading, so it
			// is left out.
			if (!text.equals("Loading...")) {
				rows.add(text);
			}
		}
		return rows;
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			// Hidden TextViews contribute nothing, so only what the user sees is compared.
			return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
		}
		StringBuilder s = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			// Empty child texts are skipped so no stray separators appear; for example, children
			// "1", a hidden view and "Night Roads" give "1 | Night Roads".
			String t = texts(((ViewGroup) view).getChildAt(i)).trim();
			if (t.length() > 0) {
				s.append(s.length() > 0 ? " | " : "").append(t);
			}
		}
		return s.toString();
	}
}
