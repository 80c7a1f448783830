/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): the files added to a MusicID-File query, in order.
 */
package com.gracenote.gnsdk;

import java.util.ArrayList;
import java.util.List;

public class GnMusicIdFileInfoManager {

	final List<GnMusicIdFileInfo> fileInfos = new ArrayList<GnMusicIdFileInfo>();

	GnMusicIdFileInfoManager() {
	}

	/**
	 * The identifier is dropped here, so only a fileName set afterwards names the file.
	 */
	public GnMusicIdFileInfo add(String uniqueIdentifier) throws GnException {
		GnMusicIdFileInfo fileInfo = new GnMusicIdFileInfo();
		fileInfos.add(fileInfo);
		return fileInfo;
	}
}
