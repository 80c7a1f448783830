/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): the query that identifies music files. There
 * is no Gracenote service here, so it matches none: doAlbumId runs the event handler over the
 * files added through fileInfos(), in order and on the calling thread, as the SDK's blocking
 * query does (status ProcessingBegin, gatherFingerprint, gatherMetadata, status FileInfoQuery,
 * musicIdFileResultNotFound, status ProcessingComplete), then musicIdFileComplete with no error.
 * After cancel() it stops before the next step and completes with a cancelled error.
 *
 * Use: new GnMusicIdFile(events); fileInfos().add(path).fileName(path); doAlbumId(
 * GnMusicIdFileProcessType.kQueryReturnSingle, GnMusicIdFileResponseType.kResponseAlbums).
 */
package com.gracenote.gnsdk;

public class GnMusicIdFile {

	private final IGnMusicIdFileEvents events;
	private final GnMusicIdFileInfoManager fileInfos = new GnMusicIdFileInfoManager();
	private volatile boolean cancelled;
	private final IGnCancellable canceller = new IGnCancellable() {
		@Override
		public boolean isCancelled() {
			return cancelled;
		}
	};

	public GnMusicIdFile(IGnMusicIdFileEvents events) {
		this.events = events;
	}

	public GnMusicIdFileInfoManager fileInfos() {
		return fileInfos;
	}

	/**
	 * Both arguments are ignored, and every file ends in musicIdFileResultNotFound; statusEvent
	 * and musicIdFileAlbumResult never fire.
	 */
	public void doAlbumId(GnMusicIdFileProcessType processType, GnMusicIdFileResponseType responseType) throws GnException {
		long total = fileInfos.fileInfos.size();
		long current = 0;
		for (GnMusicIdFileInfo fileInfo : fileInfos.fileInfos) {
			// Cancel is checked only between files, so a file already begun still gets all six
			// callbacks.
			if (cancelled) {
				break;
			}
			current++;
			events.musicIdFileStatusEvent(fileInfo, GnMusicIdFileCallbackStatus.kMusicIdFileCallbackStatusProcessingBegin, current, total, canceller);
			events.gatherFingerprint(fileInfo, current, total, canceller);
			events.gatherMetadata(fileInfo, current, total, canceller);
			events.musicIdFileStatusEvent(fileInfo, GnMusicIdFileCallbackStatus.kMusicIdFileCallbackStatusFileInfoQuery, current, total, canceller);
			events.musicIdFileResultNotFound(fileInfo, current, total, canceller);
			events.musicIdFileStatusEvent(fileInfo, GnMusicIdFileCallbackStatus.kMusicIdFileCallbackStatusProcessingComplete, current, total, canceller);
		}
		events.musicIdFileComplete(cancelled ? new GnError(1, true) : new GnError(0, false));
	}

	public void cancel() {
		cancelled = true;
	}
}
