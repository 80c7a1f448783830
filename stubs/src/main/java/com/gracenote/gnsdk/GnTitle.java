/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): the title of an album or track. The stand-in matches no file, so it never makes one.
 */
package com.gracenote.gnsdk;

public abstract class GnTitle {

	public abstract String display();
}
