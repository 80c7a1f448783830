/*
 * Runs the device-music import from login through upload under Robolectric. logIn registers a
 * fresh user for each test on the fake server, optionally with one server-side track, and opens
 * Main. putMusicFile writes tagged MP3 files into external storage and feeds the matching metadata
 * to the shadow retriever, so the app's scan can find and read them. Tests then drive the upload
 * box and its dialogs and check the result in three places: the server's track names for the user,
 * the names in the local library read through GenericDAO, and configuration values such as
 * currentStep. dialogShown and isVisible build the conditions that waitFor polls, because scan and
 * upload finish asynchronously.
 */
package com.pelratro.mmc.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelratro.mmc.AppTestBase;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.filesystem.FileScanner;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.NotIdentifiedMedia;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.view.activity.Credentials;
import com.pelratro.mmc.view.activity.LoginProgress;
import com.pelratro.mmc.view.activity.MusicFound;
import com.pelratro.mmc.view.activity.NoMusicFound;
import com.pelratro.mmc.view.activity.TVActivation;
import com.pelratro.mmc.view.dialog.CancelTrackImportPopup;
import com.pelratro.mmc.view.dialog.ConnectionTypePopup;
import com.pelratro.mmc.view.dialog.ImportedSuccessfullyPopup;
import com.pelratro.mmc.view.fragment.Main;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ImportJobsTest extends AppTestBase {
	/**
	 * A static counter shared by every test in the run, so each logIn builds a user name that no
	 * earlier call has used.
	 */
	private static int users;
	/**
	 * The current test's user, set by logIn and used to query the server's tracks.
	 */
	private String user;

	@Test
	public void importsTheMusicOfTheDeviceIntoTheLibrary() throws Exception {
		putMusicFile("road.mp3", "Open Road", "Paper Kites", "Summer Tapes", 1);
		putMusicFile("rain.mp3", "Rain Song", "Paper Kites", "Summer Tapes", 2);
		// A non-music file placed beside the two songs. The "2 songs found" check below shows it
		// is not counted.
		putFile("notes.txt");
		final Main main = logIn(true, false).get();
		waitFor("the files found", isVisible(main, R.id.start, true));
		assertEquals("2 songs found", ((TextView) main.findViewById(R.id.scanningBoxDescription2)).getText().toString());
		main.findViewById(R.id.start).performClick();

		// Robolectric's network is a carrier network: the app asks how to upload.
		waitFor("ConnectionTypePopup", dialogShown(ConnectionTypePopup.class));
		// Choosing the mobile option lets the upload go ahead on the carrier network.
		ShadowDialog.getLatestDialog().findViewById(R.id.mobile).performClick();
		waitFor("ImportedSuccessfullyPopup", dialogShown(ImportedSuccessfullyPopup.class));
		TextView count = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message);
		assertEquals("2 tracks backed up", count.getText().toString());

		// Every server-side name ends in (file), including the pre-existing Old Song, while the
		// local library names checked next carry no suffix.
		assertEquals(Arrays.asList("Old Song (file)", "Open Road (file)", "Rain Song (file)"), sorted(server.trackNames(user)));
		assertEquals(Arrays.asList("Old Song", "Open Road", "Rain Song"), libraryNames());
		// currentStep becomes 2 after a finished upload.
		// wifiOnlyHoldsTheUploadBackOnACarrierNetwork shows it stays 1 when the upload is held
		// back.
		assertEquals("2", MyMusicCloud.getInstance().getConfiguration("currentStep"));
	}

	@Test
	public void aTrackNumberWithoutTotalKeepsTheTracksPlace() throws Exception {
		putMusicFile("road.mp3", "Open Road", "Paper Kites", "Summer Tapes", 3);
		// The tag holds the number alone, as many files do.
		ShadowMediaMetadataRetriever.addMetadata(new File(Environment.getExternalStorageDirectory(), "Music/road.mp3").getAbsolutePath(),
				MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, "3");
		Main main = logIn(true, false).get();
		waitFor("the files found", isVisible(main, R.id.start, true));
		main.findViewById(R.id.start).performClick();
		waitFor("ConnectionTypePopup", dialogShown(ConnectionTypePopup.class));
		ShadowDialog.getLatestDialog().findViewById(R.id.mobile).performClick();
		waitFor("ImportedSuccessfullyPopup", dialogShown(ImportedSuccessfullyPopup.class));

		// Collects the sequence of every library row named Open Road, so a duplicated or missing
		// row also fails the single-element check.
		List<Integer> sequences = new ArrayList<Integer>();
		for (ListModel audio : GenericDAO.getInstance().getAll(Audio.class)) {
			if (audio.getName().equals("Open Road")) {
				sequences.add(((Audio) audio).getSequence());
			}
		}
		assertEquals(Arrays.asList(3), sequences);
	}

	@Test
	public void wifiOnlyHoldsTheUploadBackOnACarrierNetwork() throws Exception {
		putMusicFile("road.mp3", "Open Road", "Paper Kites", "Summer Tapes", 1);
		Main main = logIn(true, false).get();
		waitFor("the files found", isVisible(main, R.id.start, true));
		main.findViewById(R.id.start).performClick();
		waitFor("ConnectionTypePopup", dialogShown(ConnectionTypePopup.class));

		// Choosing Wi-Fi only on the carrier network lets the scanner thread end without
		// uploading. The test waits on that thread because no success dialog follows.
		ShadowDialog.getLatestDialog().findViewById(R.id.wifi).performClick();
		waitFor("the upload to end", new Callable<Boolean>() {
			public Boolean call() {
				return !FileScanner.getInstance().getCurrentThread().isAlive();
			}
		});

		assertEquals(Arrays.asList("Old Song (file)"), server.trackNames(user));
		assertEquals("1", MyMusicCloud.getInstance().getConfiguration("currentStep"));
	}

	@Test
	public void cancellingTheImportImportsNothing() throws Exception {
		putMusicFile("road.mp3", "Open Road", "Paper Kites", "Summer Tapes", 1);
		Main main = logIn(true, false).get();
		waitFor("the files found", isVisible(main, R.id.start, true));

		// The upload box's Close button asks for confirmation with CancelTrackImportPopup, whose
		// cancel view confirms the cancellation.
		button(main.findViewById(R.id.uploadBox), "Close").performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof CancelTrackImportPopup);
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		idle();

		assertEquals(View.GONE, main.findViewById(R.id.uploadBox).getVisibility());
		// Cancelling still sets currentStep to 2, as a finished import does, yet nothing is
		// uploaded.
		assertEquals("2", MyMusicCloud.getInstance().getConfiguration("currentStep"));
		// Cancelling leaves a new scan running, and the server and library checks run only after
		// its thread has ended.
		waitFor("the new scan to end", new Callable<Boolean>() {
			public Boolean call() {
				return !FileScanner.getInstance().getCurrentThread().isAlive();
			}
		});
		assertEquals(Arrays.asList("Old Song (file)"), server.trackNames(user));
		assertEquals(Arrays.asList("Old Song"), libraryNames());
	}

	@Test
	public void aNewUserWithMusicGoesThroughMusicFound() throws Exception {
		putMusicFile("road.mp3", "Open Road", "Paper Kites", "Summer Tapes", 1);
		// Main is returned as a controller so the test can pause it once MusicFound is opened.
		ActivityController<Main> main = logIn(false, false);

		// The test opens MusicFound itself, then pauses Main so that MusicFound is the screen in
		// front while the upload runs.
		MusicFound found = open(MusicFound.class).get();
		main.pause();
		waitFor("ConnectionTypePopup", dialogShown(ConnectionTypePopup.class));
		ShadowDialog.getLatestDialog().findViewById(R.id.mobile).performClick();
		// Next only has to be shown here, not enabled, and it appears once the upload is done.
		waitFor("Next", isVisible(found, R.id.next, false));
		found.findViewById(R.id.next).performClick();

		assertTrue(found.isFinishing());
		assertEquals("1", MyMusicCloud.getInstance().getConfiguration("resumeScanAndMatch"));
		assertEquals(Arrays.asList("Open Road (file)"), server.trackNames(user));
		assertEquals(Arrays.asList("Open Road"), libraryNames());
	}

	@Test
	public void aNewUserWithoutMusicSeesNoMusicFound() throws Exception {
		// Without music on the device, opening MusicFound and pausing Main comes before
		// NoMusicFound.
		ActivityController<Main> main = logIn(false, false);
		open(MusicFound.class);
		main.pause();

		NoMusicFound none = open(NoMusicFound.class).get();
		// The OK button is found by its text anywhere in the window's decor view.
		button(none.getWindow().getDecorView(), "OK").performClick();

		assertTrue(none.isFinishing());
	}

	@Test
	public void anActivatedTvOpensTVActivationThenScans() throws Exception {
		putMusicFile("road.mp3", "Open Road", "Paper Kites", "Summer Tapes", 1);
		// The server reports the TV activated. The test then opens TVActivation itself and waits
		// for it to finish on its own.
		logIn(true, true);

		final TVActivation tv = open(TVActivation.class).get();
		waitFor("TVActivation to close", new Callable<Boolean>() {
			public Boolean call() {
				return tv.isFinishing();
			}
		});
		// The scan is done when exactly one not-yet-identified audio row exists, matching the
		// single file written above.
		waitFor("the scan", new Callable<Boolean>() {
			public Boolean call() {
				return GenericDAO.getInstance().getSize(Audio.class, new NotIdentifiedMedia(), true, false) == 1;
			}
		});
	}

	/**
	 * A new user (with one track on the server when withContent, whose TV the server reports
	 * activated when tvActivated) logs in with email and password; returns Main as the host runs
	 * it.
	 */
	private ActivityController<Main> logIn(boolean withContent, boolean tvActivated) throws Exception {
		// The pre-increment numbers users 1, 2 and so on across the whole run.
		user = "user" + (++users) + "@example.com";
		server.addUser(user, "secret", "Ann Lee");
		if (withContent) {
			server.addTrack(user, "Paper Kites", "Summer Tapes", "Old Song", new byte[32000]);
		}
		if (tvActivated) {
			server.activateTv(user);
		}
		Credentials credentials = start(Credentials.class);
		((EditText) credentials.findViewById(R.id.username)).setText(user);
		((EditText) credentials.findViewById(R.id.password)).setText("secret");
		credentials.findViewById(R.id.login).performClick();
		follow(LoginProgress.class);
		// Returns the controller rather than the activity so tests can drive Main's lifecycle.
		return open(Main.class);
	}

	/**
	 * Writes an MP3 file with ID3v2.3 tags (title, artist, album, track, length) and silent
	 * frames into the device's storage, and gives Robolectric's MediaMetadataRetriever what
	 * Android's would read from those tags (the host's part).
	 */
	private static void putMusicFile(String name, String title, String artist, String album, int track) throws IOException {
		// The tag values double as the metadata values below, in the same order as keys. TRCK
		// always carries a total of 2 and TLEN is always 5000.
		String[][] tags = {{"TIT2", title}, {"TPE1", artist}, {"TALB", album}, {"TRCK", track + "/2"}, {"TLEN", "5000"}};
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (String[] tag : tags) {
			// The text is ISO-8859-1, matching the encoding byte 0 written at the end of each
			// frame header.
			byte[] text = tag[1].getBytes(StandardCharsets.ISO_8859_1);
			frames.write(tag[0].getBytes(StandardCharsets.ISO_8859_1));
			// After the four-letter id comes a four-byte big-endian size equal to the text length
			// plus one for the encoding byte, then two zero flag bytes, then that encoding byte.
			// For example, the title Open Road (9 bytes) gives size 10. One size byte limits each
			// text to 254 bytes.
			frames.write(new byte[] {0, 0, 0, (byte) (text.length + 1), 0, 0, 0});
			frames.write(text);
		}
		int size = frames.size();
		File file = putFile(name);
		FileOutputStream out = new FileOutputStream(file);
		// The tag header carries version 3, no flags, and the frames' total size split into
		// seven-bit bytes. For example, a size of 200 is written as 1 then 72. Only the last two
		// size bytes are filled, so the frames must stay under 16384 bytes.
		out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f)});
		frames.writeTo(out);
		// Appends 191 identical audio frames, each 4 header bytes plus 413 zero bytes, giving 417
		// bytes per frame and 79647 bytes in all.
		for (int i = 0; i < 191; i++) {
			out.write(new byte[] {(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64});
			out.write(new byte[413]);
		}
		out.close();
		String path = file.getAbsolutePath();
		// Registers, keyed by absolute path, what a real retriever would read from these tags.
		// keys[i] pairs with tags[i][1].
		int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER,
				MediaMetadataRetriever.METADATA_KEY_DURATION};
		for (int i = 0; i < keys.length; i++) {
			ShadowMediaMetadataRetriever.addMetadata(path, keys[i], tags[i][1]);
		}
	}

	private static File putFile(String name) throws IOException {
		// Creates the Music folder under external storage and an empty file, which putMusicFile
		// then overwrites. An existing file of that name is truncated.
		File file = new File(Environment.getExternalStorageDirectory(), "Music/" + name);
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		return file;
	}

	/** The button with that text in the view tree, or null. */
	private static View button(View view, String text) {
		// A Button is treated as a leaf, so its children are never searched.
		if (view instanceof Button) {
			return ((Button) view).getText().toString().equals(text) ? view : null;
		}
		View found = null;
		// A depth-first search that stops at the first match. Views that are neither buttons nor
		// groups yield null.
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found = button(((ViewGroup) view).getChildAt(i), text);
		}
		return found;
	}

	private static Callable<Boolean> dialogShown(final Class<? extends Dialog> type) {
		return new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// Checks only the latest dialog, so an older dialog of that type lying behind it
				// does not count.
				return type.isInstance(dialog) && dialog.isShowing();
			}
		};
	}

	private static Callable<Boolean> isVisible(final Activity activity, final int id, final boolean enabled) {
		return new Callable<Boolean>() {
			public Boolean call() {
				View view = activity.findViewById(id);
				// isShown also requires every ancestor to be visible. The enabled state is checked
				// only when enabled is true.
				return view.isShown() && (!enabled || view.isEnabled());
			}
		};
	}

	/** The names of the tracks in the app's library (imported rows waiting in AUDIO_TMP apart). */
	private static List<String> libraryNames() {
		List<String> names = new ArrayList<String>();
		// Reads every Audio row through GenericDAO. The order getAll returns does not matter
		// because the names are sorted.
		for (ListModel audio : GenericDAO.getInstance().getAll(Audio.class)) {
			names.add(audio.getName());
		}
		return sorted(names);
	}

	private static List<String> sorted(List<String> list) {
		// Sorts a copy so the caller's list, such as the server's track names, is left unchanged.
		List<String> copy = new ArrayList<String>(list);
		java.util.Collections.sort(copy);
		return copy;
	}
}
