/*
 * One shared scanner whose synchronized entry points (scan, resume and upload) each start one
 * worker thread and record it in currentThread. That field also works as a stop signal: every loop
 * checks isStopped, so stopCurrentThread only has to clear the field and cancel whatever is held
 * in musicIdFile or uploadRequest. The flags scanIsRunning and uploading can outlive the worker,
 * because the match ends in callbacks and the upload clears its flag in a finally block. Progress
 * is kept in configuration keys and in AUDIO_TMP, so a stopped run picks up again on a later scan.
 */
package com.pelratro.mmc.filesystem;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.gracenote.gnsdk.GnException;
import com.gracenote.gnsdk.GnMusicIdFile;
import com.gracenote.gnsdk.GnMusicIdFileProcessType;
import com.gracenote.gnsdk.GnMusicIdFileResponseType;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.FileNameFilter;
import com.pelratro.mmc.persistence.filter.MustUploadMedia;
import com.pelratro.mmc.persistence.filter.NotIdentifiedMedia;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.json.StatusRequest;
import com.pelratro.mmc.synchronize.request.json.UploadRequest;
import com.pelratro.mmc.util.Utils;

import java.io.File;
import java.util.List;

/**
 * Imports the music of the device in three steps, each on a background thread:
 * <ol>
 * <li>scan: every music file on external storage that is not in AUDIO or AUDIO_TMP yet is stored
 * in AUDIO_TMP as not identified (NotIdentifiedMedia), and their number is broadcast
 * (filesFound);</li>
 * <li>match: the not identified files are handed to Gracenote MusicID-File, whose callbacks
 * (MusicIDFileEvents) store the results and end the run, asking for an upload when files could
 * not be created on the server (MustUploadMedia);</li>
 * <li>upload: the given files are sent with UploadRequest, then the import is completed.</li>
 * </ol>
 * The configuration key "currentStep" is "0" while matching, "1" while files wait for the upload
 * and "2" when done; "scanAndMatch" is "1" from the start of a match until the import ends.
 */
public class FileScanner {

	/**
	 * A file whose name does not end with one of these is not music and is passed over.
	 */
	private static final String[] MUSIC_EXTENSIONS = { ".mp3", ".m4a", ".aac", ".ogg", ".flac", ".wav", ".wma" };

	/**
	 * Created lazily by getInstance under the class lock, so concurrent first calls share one
	 * scanner.
	 */
	private static FileScanner instance;

	/**
	 * The thread doing the current work. A thread that is no longer the current one (see
	 * stopCurrentThread) stops at its next check.
	 */
	private volatile Thread currentThread;

	/**
	 * Set while Gracenote works on a match; MusicIDFileEvents clears it when the match completes.
	 */
	private volatile boolean scanIsRunning;

	/**
	 * Set in upload before the worker starts and cleared only in the finally block of doUpload.
	 * Because isBusy reads it, a scan or resume cannot overlap an upload.
	 */
	private volatile boolean uploading;

	/**
	 * Made once in the constructor and reused by every match; match calls reset on it before each
	 * run.
	 */
	private MusicIDFileEvents events;

	/**
	 * Set while match hands files over and starts the query, so stopCurrentThread can cancel it.
	 * match sets it back to null once doAlbumId returns or fails.
	 */
	private volatile GnMusicIdFile musicIdFile;

	/**
	 * Non-null only during one doRequestAndWait call in doUpload, so stopCurrentThread can kill
	 * the file being sent.
	 */
	private volatile UploadRequest uploadRequest;

	private FileScanner() {
		events = new MusicIDFileEvents();
	}

	public static synchronized FileScanner getInstance() {
		if (instance == null) {
			instance = new FileScanner();
		}
		return instance;
	}

	/**
	 * Returns null after stopCurrentThread; otherwise the last started worker, which may already
	 * have ended.
	 */
	public Thread getCurrentThread() {
		return currentThread;
	}

	/**
	 * While the flag is true, scan and resume do nothing even when no worker thread is alive.
	 */
	public void setScanIsRunning(boolean pScanIsRunning) {
		this.scanIsRunning = pScanIsRunning;
	}

	/**
	 * Does nothing while a scan, match or upload runs. With files waiting for the upload
	 * (currentStep "1") the upload is resumed. Otherwise the device is scanned, and the match
	 * follows when it was asked for (resumeScanAndMatch "1"), when an earlier match did not end
	 * (scanAndMatch "1"), or for a user without content on the first run. A user with content
	 * otherwise starts it with resume().
	 */
	public synchronized void scan() {
		// The check runs under the instance lock, so two calls cannot both pass it and start two
		// workers.
		if (isBusy()) {
			return;
		}
		if ("1".equals(MyMusicCloud.getInstance().getConfiguration("currentStep"))) {
			// Rows left in AUDIO_TMP by an earlier run are uploaded without scanning again. The
			// query runs on the calling thread, before upload starts its worker.
			upload(GenericDAO.getInstance().getAll(Audio.class, new MustUploadMedia(), true, false));
			return;
		}
		start(new Runnable() {
			@Override
			public void run() {
				// The app folder is passed as the folder to skip. getMainFolder returns null
				// without storage, and since no File equals null, every folder is then walked.
				findFiles(Environment.getExternalStorageDirectory(), FileUtils.getMainFolder());
				// After a stop the rows stored so far are kept, but the count and the match are
				// skipped.
				if (isStopped()) {
					return;
				}

				// Counts every not identified row in AUDIO_TMP, so files stored by an earlier
				// stopped scan are counted too.
				int count = (int) GenericDAO.getInstance().getSize(Audio.class, new NotIdentifiedMedia(), true, false);
				Intent intent = new Intent("com.pelratro.mmc.filesFound");
				intent.putExtra("com.pelratro.mmc.count", count);
				sendBroadcast(intent);

				String scanAndMatch = MyMusicCloud.getInstance().getConfiguration("scanAndMatch");
				// asked is true when the user chose to import or when an earlier match never
				// reached its end. Example: a user with content, resumeScanAndMatch "0",
				// scanAndMatch "0" and 5 new files gives asked false, so no match starts. A user
				// without content on a first run has scanAndMatch null and matches even with count
				// 0.
				boolean asked = "1".equals(MyMusicCloud.getInstance().getConfiguration("resumeScanAndMatch")) || "1".equals(scanAndMatch);
				// A user with content and nothing new is done; Main handles that on filesFound. A
				// user without content goes through the match even with no files, which then
				// reports that none were found.
				if (MyMusicCloud.getInstance().isUserHasContent() ? (asked && count > 0) : (asked || scanAndMatch == null)) {
					// Runs on this same worker, so currentThread does not change and isStopped
					// keeps working inside match.
					match();
				}
			}
		});
	}

	/**
	 * Matches the files found by the last scan (the user chose to import them).
	 */
	public synchronized void resume() {
		if (isBusy()) {
			return;
		}
		start(new Runnable() {
			@Override
			public void run() {
				// Calls match directly on the new worker without scanning, so the rows it reads
				// must already be in AUDIO_TMP.
				match();
			}
		});
	}

	/**
	 * Uploads the given audios (rows of AUDIO_TMP). A running scan is left behind; a running
	 * upload makes this call do nothing.
	 */
	public synchronized void upload(final List<ListModel> audios) {
		// Only uploading is tested, not isBusy, so an upload can start while a scan or match is
		// running.
		if (uploading) {
			return;
		}
		uploading = true;
		// The new worker replaces currentThread, so a scan or match worker that is still running
		// sees isStopped true at its next check.
		start(new Runnable() {
			@Override
			public void run() {
				doUpload(audios);
			}
		});
	}

	/**
	 * The running work stops at its next check: a match is cancelled, an upload in progress is
	 * killed. Stored progress stays, so a later scan resumes it.
	 */
	public synchronized void stopCurrentThread() {
		// The field is cleared first, so the worker sees isStopped true before the cancel and kill
		// calls run. From then on isBusy no longer sees that thread, though scanIsRunning or
		// uploading may still be set.
		currentThread = null;
		// Each of these objects exists only while its step runs; otherwise only the thread field
		// is cleared.
		if (musicIdFile != null) {
			musicIdFile.cancel();
		}
		if (uploadRequest != null) {
			uploadRequest.kill();
		}
	}

	private boolean isBusy() {
		// A thread that has ended still counts as busy while scanIsRunning is true, which keeps a
		// new scan out until the match callbacks clear the flag.
		return scanIsRunning || uploading || (currentThread != null && currentThread.isAlive());
	}

	private void start(Runnable work) {
		// The field is written before start, so the new thread's first isStopped check already
		// finds itself current.
		currentThread = new Thread(work);
		currentThread.start();
	}

	private boolean isStopped() {
		// Compares identity with the volatile field. Both a null left by stopCurrentThread and a
		// newer worker from a later start stop this thread.
		return Thread.currentThread() != currentThread;
	}

	/**
	 * Stores each new music file under the folder as a not identified temporary audio whose id is
	 * its path. The app's own folder holds downloads and is skipped.
	 */
	private void findFiles(File folder, File skip) {
		// listFiles returns null for an unreadable folder, which ends that branch without failing
		// the whole walk.
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (isStopped()) {
				return;
			}
			// The walk goes depth first, and every entry is checked against isStopped, so a stop
			// also ends a deep walk.
			if (file.isDirectory()) {
				if (!file.equals(skip)) {
					findFiles(file, skip);
				}
			} else if (isMusic(file.getName())) {
				String path = file.getAbsolutePath();
				FileNameFilter filter = new FileNameFilter(path);
				// The two lookups differ only in the third argument, which picks the table, so a
				// file that is already imported or already waiting is not stored twice.
				if (GenericDAO.getInstance().getSize(Audio.class, filter, false, false) == 0
						&& GenericDAO.getInstance().getSize(Audio.class, filter, true, false) == 0) {
					Audio audio = new Audio(path);
					audio.setName(file.getName());
					audio.setPath(path);
					// With the temporary flag set, getTable answers AUDIO_TMP, so the save writes
					// there.
					audio.setTemporary(true);
					GenericDAO.getInstance().save(audio, false);
				}
			}
		}
	}

	private static boolean isMusic(String fileName) {
		// Lowercasing first lets "SONG.MP3" match ".mp3". Only the end of the name is checked, so
		// "a.mp3.txt" is not music.
		String name = fileName.toLowerCase();
		for (String extension : MUSIC_EXTENSIONS) {
			if (name.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hands the not identified files to Gracenote and waits for the match. Each file leaves
	 * AUDIO_TMP once handed over, so the callbacks' check for files to upload sees only their own
	 * results.
	 */
	private void match() {
		// Set first, so a scan or resume that arrives during the match finds the scanner busy.
		scanIsRunning = true;
		// Written before the hand-over, so after a stop or a crash the next scan still runs the
		// match again.
		MyMusicCloud.getInstance().setConfigurationKey("scanAndMatch", "1");
		MyMusicCloud.getInstance().setConfigurationKey("currentStep", "0");
		sendBroadcast(new Intent("com.pelratro.mmc.matchStarted"));
		// Clears what the previous match left in the shared events object before new callbacks
		// arrive.
		events.reset();

		try {
			musicIdFile = new GnMusicIdFile(events);

			List<ListModel> audios = GenericDAO.getInstance().getAll(Audio.class, new NotIdentifiedMedia(), true, false);
			for (ListModel model : audios) {
				Audio audio = (Audio) model;
				// The path serves as both identifier and file name, which matches the id findFiles
				// gave the row.
				musicIdFile.fileInfos().add(audio.getPath()).fileName(audio.getPath());
				// The row is deleted as each file is handed over. After a stop, those files stay
				// out of AUDIO_TMP until a later scan stores them again.
				GenericDAO.getInstance().delete(audio);
			}

			// A stop during the hand-over skips the query, so the flag is cleared here because no
			// query was started.
			if (isStopped()) {
				scanIsRunning = false;
			} else {
				musicIdFile.doAlbumId(GnMusicIdFileProcessType.kQueryReturnSingle, GnMusicIdFileResponseType.kResponseAlbums);
			}
		} catch (GnException e) {
			// A Gracenote failure also clears the flag so the scanner does not stay busy; the
			// configuration keys keep their match values.
			Utils.handleException("FileScanner.match", e);
			scanIsRunning = false;
		}
		// Cleared whether the query was started, skipped or failed, so stopCurrentThread no longer
		// reaches it.
		musicIdFile = null;
	}

	/**
	 * Uploads one file after the other. With "uploadMethod" "0" (Wi-Fi only) on a carrier
	 * network the upload is held back and stays at currentStep "1" for a later scan. Each
	 * uploaded file replaces its temporary row in AUDIO. When all were tried the import is
	 * completed.
	 */
	private void doUpload(List<ListModel> audios) {
		try {
			sendBroadcast(new Intent("com.pelratro.mmc.uploadStarted"));

			// Counts only successful files; it decides whether hideMessages is sent.
			int uploaded = 0;
			boolean heldBack = false;
			for (ListModel model : audios) {
				if (isStopped()) {
					break;
				}
				// The upload method and the network are checked again before every file. Example:
				// with 10 files and a switch to mobile data after 4, heldBack becomes true and the
				// 6 rows not yet sent stay in AUDIO_TMP.
				if ("0".equals(MyMusicCloud.getInstance().getConfiguration("uploadMethod"))
						&& NetworkManager.getInstance().isCarrierNetwork(MyMusicCloud.getInstance())) {
					heldBack = true;
					break;
				}

				Audio audio = (Audio) model;
				uploadRequest = new UploadRequest(audio);
				// Blocks this worker; stopCurrentThread can reach the request through
				// uploadRequest while it runs.
				NetworkManager.getInstance().doRequestAndWait(uploadRequest);
				// When mergeObjects gives null, the file is skipped and its temporary row stays in
				// AUDIO_TMP.
				Audio media = uploadRequest.mergeObjects();
				uploadRequest = null;

				if (media != null) {
					// The temporary row goes, and so does a row the server created earlier under
					// the same id without the file.
					GenericDAO.getInstance().delete(audio);
					// getTable follows isTemporary, so clearing the flag makes the second delete
					// hit AUDIO instead of AUDIO_TMP. The first delete needs the flag still set,
					// so the order matters.
					audio.setTemporary(false);
					GenericDAO.getInstance().delete(audio);
					// Saved after both deletes, so a row with the same id is not removed right
					// after being written.
					GenericDAO.getInstance().save(media, false);
					GenericDAO.getInstance().setClearSizeCache(true);
					uploaded++;

					String storedCount = MyMusicCloud.getInstance().getConfiguration("mediaUploadedCount");
					// A missing or empty value starts from 0. Example: null becomes "1" after the
					// first file, and "5" becomes "6". A non-numeric value throws, and the finally
					// block still clears uploading.
					int uploadedInTotal = storedCount == null || storedCount.equals("") ? 0 : Integer.parseInt(storedCount);
					MyMusicCloud.getInstance().setConfigurationKey("mediaUploadedCount", String.valueOf(uploadedInTotal + 1));

					sendBroadcast(new Intent("com.pelratro.mmc.uploadedSuccessfully"));
				}
			}

			// A stop or a hold-back leaves the keys as they are, so a later scan resumes. Files
			// that failed do not prevent completion, and their rows stay in AUDIO_TMP.
			if (!isStopped() && !heldBack) {
				MyMusicCloud.getInstance().setConfigurationKey("resumeScanAndMatch", "0");
				MyMusicCloud.getInstance().setConfigurationKey("scanAndMatch", "0");
				MyMusicCloud.getInstance().setConfigurationKey("currentStep", "2");

				// The status request is queued, not waited for.
				NetworkManager.getInstance().doRequest(new StatusRequest(StatusRequest.Status.ACTIVE, 0));

				sendBroadcast(new Intent("com.pelratro.mmc.scanAndMatchCompleted"));
			}

			// Sent in every case, including after a stop or a hold-back.
			sendBroadcast(new Intent("com.pelratro.mmc.uploadFinished"));
			// Screens waiting for a first upload (MusicFound) close when none came.
			if (uploaded == 0) {
				sendBroadcast(new Intent("com.pelratro.mmc.hideMessages"));
			}
		} finally {
			// Cleared on any exit, so a failed upload does not block every later scan.
			uploading = false;
		}
	}

	private static void sendBroadcast(Intent intent) {
		// The broadcast stays inside this process, with the app object as the context.
		LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(intent);
	}
}
