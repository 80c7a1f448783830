/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): iterates string values. The stand-in matches no file, so it never makes one.
 */
package com.gracenote.gnsdk;

public abstract class GnStringValueIterator {

	public abstract boolean hasNext();

	public abstract String next() throws GnException;
}
