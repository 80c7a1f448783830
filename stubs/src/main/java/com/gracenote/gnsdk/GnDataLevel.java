/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): the level of detail of descriptors such as mood, tempo and genre.
 */
package com.gracenote.gnsdk;

public enum GnDataLevel {
	kDataLevel_2
}
