/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): a matched track. The stand-in matches no file, so it never makes one.
 */
package com.gracenote.gnsdk;

public abstract class GnTrack {

	public abstract GnTitle title();

	public abstract String year();

	public abstract String trackNumber();

	public abstract String gnId();

	public abstract GnArtist artist();

	public abstract String mood(GnDataLevel level);

	public abstract String tempo(GnDataLevel level);

	public abstract String genre(GnDataLevel level);

	public abstract GnStringValueIterable matchedIdents();
}
