/*
 * Downloads a media file over GET into its local media path and reports percentage progress to an
 * optional listener. After the last chunk it marks the media downloadable and downloaded and saves
 * it. The media constructor builds the download URL from the media id and adds the session id as
 * an argument, while the URI constructor fetches a raw octet stream with no retries. A 500 on a
 * preview or a 503 on a background download only sets finishedWithErrors and skips CommonRequest's
 * handling, and background downloads also skip the parent exception handler.
 */
package com.pelratro.mmc.synchronize.request;

import com.pelratro.mmc.R;
import com.pelratro.mmc.filesystem.FileUtils;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.model.Media;
import com.pelratro.mmc.player.ProgressDownloadListener;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaRequest extends CommonRequest {

	public static final int AUDIO = 0;

	public static final int PREVIEW = 1;

	private Media media;

	private boolean backgroundDownload;

	/**
	 * AUDIO or PREVIEW. It is consulted only for 500 responses, where PREVIEW suppresses the
	 * parent handling.
	 */
	private int typeBeingDownloaded;

	/**
	 * Set on a 500, or on a 503 during a background download, and never cleared here.
	 */
	private boolean finishedWithErrors;

	public MediaRequest(Media media) {
		super();
		this.typeBeingDownloaded = AUDIO;
		this.media = media;
		setPost(false);
		setUrl("https://www.media-backend.example/TMusic/rest/downloadController/redirectToCdnDownload".concat("/").concat(media.getId()).concat("/"));
		addArgument("jsessionId", NetworkManager.getInstance().getJSessionId());
	}

	/**
	 * Media stays null, so equals treats every request built this way as equal to any other,
	 * whatever the URI. typeBeingDownloaded keeps its default of 0, which is AUDIO.
	 */
	public MediaRequest(String uri) {
		super();
		setPost(false);
		setUrl(uri);
		setRetryCount(0);
		setContentType(ContentType.OCTET_STREAM);
	}

	@Override
	protected void handleErrorResponseCode(int responseCode) {

		if(responseCode == 500) {
			this.finishedWithErrors = true;
			if(getTypeBeingDownloaded() != PREVIEW) {
				// -1 is neither 500 nor 503, so CommonRequest sets NO_RECEPTION and forwards it to
				// its parent handler instead of showing its own toast.
				super.handleErrorResponseCode(-1);
			}
		} else if(responseCode == 503 && isBackgroundDownload()) {
			this.finishedWithErrors = true;
		} else {
			super.handleErrorResponseCode(responseCode);
		}
	}

	@Override
	protected void handleException(Exception exception) {

		// An IO failure with under 102400 bytes (100 KB) free is reported as full storage. Other
		// failures of a background download are dropped without reaching the parent.
		if(exception instanceof IOException && FileUtils.getSizeAvailable() < 102400L) {
			Utils.showToast(Utils.getString(R.string.sdcard_full));
		} else {
			if(!isBackgroundDownload()){
				super.handleException(exception);
			}
		}
	}

	@Override
	protected void readResponse(InputStream inputStream) throws IOException {

		if(!shouldStop()) {

			if(!shouldStop()){

				OutputStream os = null;

				try{

					if(!shouldStop()) {

						// delete the previous if exists
						FileUtils.deleteFile(media);

						os = new FileOutputStream(new File(FileUtils.getMediaUri(media)));

						byte[] buffer = new byte[10240];

						// Background downloads read in 4096-byte chunks instead of 10240.
						if(isBackgroundDownload()) {
							buffer = new byte[4096];
						}

						int r = inputStream.read(buffer);

						long downloadedSize = 0;

						long percentage = 0;

						if(!shouldStop()) {

							while (r != -1) {
								downloadedSize += r;
								
								// The share of getContentLength() received so far, reported before
								// the chunk is written. For example, 5120 of 10240 bytes gives 50.
								percentage = (downloadedSize*100)/getContentLength();
								
								if(progressListener != null) {
									progressListener.valueChanged((int)percentage);
								}

								// On stop the method returns without marking or saving the media;
								// the finally block still closes the stream.
								if(shouldStop()) {

									return;

								} else {

									os.write(buffer, 0, r);
									os.flush();

									if(shouldStop()) {

										return;

									} else {

										r = inputStream.read(buffer);
									}
								}
							}

							// Closing here and setting os to null keeps the finally block from
							// closing it a second time. The media is saved as downloaded only
							// after the whole body was written.
							os.close();
							os = null;

							media.setDownloadable(true);
							media.setDownloaded(true);

							GenericDAO.getInstance().save(media, false);

							if(progressListener != null) {
								progressListener.stop();
							}

						} else {
							return;
						}

					} else {
						return;
					}

				} finally{

					if(os != null) {
						os.close();
					}

				}

			}

		}

	}

	public boolean isBackgroundDownload() {
		return backgroundDownload;
	}

	public void setBackgroundDownload(boolean backgroundDownload) {
		this.backgroundDownload = backgroundDownload;
	}

	public void setTypeBeingDownloaded(int typeBeingDownloaded) {
		this.typeBeingDownloaded = typeBeingDownloaded;
	}

	public final int getTypeBeingDownloaded() {
		return typeBeingDownloaded;
	}

	public void setProgressDownloadListener(ProgressDownloadListener progressListener) {
		this.progressListener = progressListener;
	}

	public boolean isFinishedWithErrors() {
		return finishedWithErrors;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MediaRequest other = (MediaRequest) obj;
		// Equal when both media ids match, or when neither request has a media.
		if (media == null) {
			if (other.media != null)
				return false;
		} else if (other.media == null || !media.getId().equals(other.media.getId()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "MediaRequest[".concat(getUrl()).concat("]");
	}

}
