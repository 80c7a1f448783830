/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): an audio file as a source to fingerprint. The stand-in cannot decode audio, so it supports no format for fingerprinting.
 */
package com.gracenote.gnsdk;

import java.io.File;

public class GnAudioFile implements IGnAudioSource {

	public GnAudioFile(File file) {
	}

	public static boolean isFileFormatSupported(String fileName) throws GnException {
		return false;
	}
}
