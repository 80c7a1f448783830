/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): one file of a MusicID-File query; gives back the file name set on it.
 */
package com.gracenote.gnsdk;

public class GnMusicIdFileInfo {

	private String fileName;

	GnMusicIdFileInfo() {
	}

	public String fileName() throws GnException {
		return fileName;
	}

	public void fileName(String fileName) throws GnException {
		this.fileName = fileName;
	}

	/**
	 * The stand-in keeps no fingerprint.
	 */
	public void fingerprintFromSource(IGnAudioSource audioSource) throws GnException {
	}
}
