/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): a matched album. The stand-in matches no file, so it never makes one.
 */
package com.gracenote.gnsdk;

public abstract class GnAlbum {

	public abstract GnTitle title();

	public abstract String gnId();

	public abstract GnArtist artist();

	public abstract String genre(GnDataLevel level);

	public abstract GnTrackIterable tracks();
}
