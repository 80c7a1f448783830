/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): the albums of a response. The stand-in matches no file, so it never makes one.
 */
package com.gracenote.gnsdk;

public abstract class GnAlbumIterable {

	public abstract GnAlbumIterator getIterator();
}
