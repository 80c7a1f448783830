/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): an audio source to fingerprint.
 */
package com.gracenote.gnsdk;

public interface IGnAudioSource {
}
