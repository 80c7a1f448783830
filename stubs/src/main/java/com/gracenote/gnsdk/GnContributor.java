/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): the contributor behind an artist. The stand-in matches no file, so it never makes one.
 */
package com.gracenote.gnsdk;

public abstract class GnContributor {

	public abstract String era(GnDataLevel level);

	public abstract String origin(GnDataLevel level);
}
