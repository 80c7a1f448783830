/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): the processing steps reported for each file.
 */
package com.gracenote.gnsdk;

public enum GnMusicIdFileCallbackStatus {
	kMusicIdFileCallbackStatusProcessingBegin,
	kMusicIdFileCallbackStatusFileInfoQuery,
	kMusicIdFileCallbackStatusProcessingComplete
}
