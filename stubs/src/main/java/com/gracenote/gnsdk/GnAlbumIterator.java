/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): iterates the albums of a response. The stand-in matches no file, so it never makes one.
 */
package com.gracenote.gnsdk;

public abstract class GnAlbumIterator {

	public abstract boolean hasNext();

	public abstract GnAlbum next() throws GnException;
}
