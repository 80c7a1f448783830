/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): the name of an artist. The stand-in matches no file, so it never makes one.
 */
package com.gracenote.gnsdk;

public abstract class GnName {

	public abstract String display();
}
