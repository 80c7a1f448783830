/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): the events of a MusicID-File query, which GnMusicIdFile calls for each file.
 */
package com.gracenote.gnsdk;

public interface IGnMusicIdFileEvents {

	void statusEvent(GnStatus status, long percentComplete, long bytesTotalSent, long bytesTotalReceived, IGnCancellable canceller);

	void musicIdFileStatusEvent(GnMusicIdFileInfo fileInfo, GnMusicIdFileCallbackStatus status, long currentFile, long totalFiles, IGnCancellable canceller);

	void gatherFingerprint(GnMusicIdFileInfo fileInfo, long currentFile, long totalFiles, IGnCancellable canceller);

	void gatherMetadata(GnMusicIdFileInfo fileInfo, long currentFile, long totalFiles, IGnCancellable canceller);

	void musicIdFileAlbumResult(GnResponseAlbums albumResult, long currentAlbum, long totalAlbums, IGnCancellable canceller);

	void musicIdFileMatchResult(GnResponseDataMatches matchesResult, long currentAlbum, long totalAlbums, IGnCancellable canceller);

	void musicIdFileResultNotFound(GnMusicIdFileInfo fileInfo, long currentFile, long totalFiles, IGnCancellable canceller);

	void musicIdFileComplete(GnError completeError);
}
