/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): the tracks of an album. The stand-in matches no file, so it never makes one.
 */
package com.gracenote.gnsdk;

public abstract class GnTrackIterable {

	public abstract GnTrackIterator getIterator();
}
