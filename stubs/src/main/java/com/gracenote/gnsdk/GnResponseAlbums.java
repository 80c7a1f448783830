/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): the albums matched to the files of a query. The stand-in matches no file, so it never makes one.
 */
package com.gracenote.gnsdk;

public abstract class GnResponseAlbums {

	public abstract long resultCount();

	public abstract GnAlbumIterable albums();
}
