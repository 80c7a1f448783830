/*
 * Builds absolute paths under one folder on external storage and creates the folders as a side
 * effect of each lookup. Every path getter goes through getMainFolder, so all of them return null
 * when storage is missing. The exists and delete helpers treat a null path as absent.
 */
package com.pelratro.mmc.filesystem;

import android.os.Environment;

import com.pelratro.mmc.persistence.model.Media;
import com.pelratro.mmc.persistence.model.Model;

import java.io.File;

/**
 * Layout of the app's folder on external storage: "media" holds one file per downloaded track
 * (previews apart), "covers" the cached cover images and "gear" the copies sent to the watch.
 * Files of imported tracks stay where they were found and are never touched here.
 */
public final class FileUtils {

	private static final String MAIN_FOLDER = "MyMusicCloud";

	private FileUtils() {
	}

	/**
	 * Returns the app's folder, created if missing, or null when it cannot be created (no
	 * storage).
	 */
	public static File getMainFolder() {
		File folder = new File(Environment.getExternalStorageDirectory(), MAIN_FOLDER);
		// mkdirs returns false when the folder already exists, so its result is ignored and
		// isDirectory decides.
		folder.mkdirs();
		return folder.isDirectory() ? folder : null;
	}

	/**
	 * Returns the sub folder of the main folder, created if missing, or null without storage.
	 */
	private static File getFolder(String pName) {
		File main = getMainFolder();
		if (main == null) {
			return null;
		}
		File folder = new File(main, pName);
		folder.mkdirs();
		return folder;
	}

	public static String getMediaUri(Media pMedia) {
		return getMediaUri(pMedia, pMedia.isPreview());
	}

	/**
	 * A preview gets a file of its own, so deleting it never removes a full download of the same
	 * track. Returns null without storage.
	 */
	public static String getMediaUri(Media pMedia, boolean pPreview) {
		File folder = getFolder("media");
		if (folder == null) {
			return null;
		}
		// Example: id "42" gives "MyMusicCloud/media/42.mp3", or "42_preview.mp3" for a preview.
		// The extension is always .mp3, whatever the track's format.
		return new File(folder, pMedia.getId().concat(pPreview ? "_preview.mp3" : ".mp3")).getAbsolutePath();
	}

	/**
	 * Album and artist ids may be equal, so the class name is part of the file name, for example
	 * "Album_12_250x250.png".
	 */
	public static String getCoverUri(Model pModel, int pWidth, int pHeight) {
		File folder = getFolder("covers");
		if (folder == null) {
			return null;
		}
		// Each size gets its own file, so the same cover at 100x100 and at 250x250 is cached
		// twice.
		return new File(folder, pModel.getClass().getSimpleName().concat("_").concat(pModel.getId())
				.concat("_").concat(String.valueOf(pWidth)).concat("x").concat(String.valueOf(pHeight))
				.concat(".png")).getAbsolutePath();
	}

	public static String getGearMediaUri(String pFileName) {
		File folder = getFolder("gear");
		if (folder == null) {
			return null;
		}
		// The name is used as given, with no extension added.
		return new File(folder, pFileName).getAbsolutePath();
	}

	public static boolean isFileExist(Media pMedia) {
		String uri = getMediaUri(pMedia);
		// The media's isPreview decides which of its two files is checked.
		return uri != null && new File(uri).exists();
	}

	public static boolean isCoverExist(Model pModel, int pWidth, int pHeight) {
		String uri = getCoverUri(pModel, pWidth, pHeight);
		return uri != null && new File(uri).exists();
	}

	public static boolean deleteFile(Media pMedia) {
		return deleteFile(getMediaUri(pMedia));
	}

	public static boolean deleteFile(String pUri) {
		// A null path, a missing file and a failed delete all give false.
		return pUri != null && new File(pUri).delete();
	}

	/**
	 * Free bytes on the storage that holds the app's folder.
	 */
	public static long getSizeAvailable() {
		// Measured on the storage root without creating the app folder.
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}
}
