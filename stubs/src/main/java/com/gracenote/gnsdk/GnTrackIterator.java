/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): iterates the tracks of an album. The stand-in matches no file, so it never makes one.
 */
package com.gracenote.gnsdk;

public abstract class GnTrackIterator {

	public abstract boolean hasNext();

	public abstract GnTrack next() throws GnException;
}
