/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): the artist of an album or track. The stand-in matches no file, so it never makes one.
 */
package com.gracenote.gnsdk;

public abstract class GnArtist {

	public abstract GnName name();

	public abstract GnContributor contributor();
}
