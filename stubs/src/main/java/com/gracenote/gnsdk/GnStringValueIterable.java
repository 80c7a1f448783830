/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): string values, such as the files a track matched. The stand-in matches no file, so it never makes one.
 */
package com.gracenote.gnsdk;

public abstract class GnStringValueIterable {

	public abstract GnStringValueIterator getIterator();
}
