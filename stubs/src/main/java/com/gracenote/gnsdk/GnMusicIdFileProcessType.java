/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): how many results a query returns per file.
 */
package com.gracenote.gnsdk;

public enum GnMusicIdFileProcessType {
	kQueryReturnSingle
}
