/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): the kind of result a query reports.
 */
package com.gracenote.gnsdk;

public enum GnMusicIdFileResponseType {
	kResponseAlbums
}
