/*
 * Preview-download counterpart of the progress callbacks: start, changing progress value, stop and
 * finish, each with a preview-prefixed name.
 */
package com.pelratro.mmc.player;

/**
 * Listener interface that is used to monitor the progress of the download of the preview
 * 
 *
 */
public interface ProgressPreviewListener {
	public void previewValueChanged(int value);
	public void previewDownloadStart();
	public void previewDownloadStop();
	public void previewDownloadFinished();
}
