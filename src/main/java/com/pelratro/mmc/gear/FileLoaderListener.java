/*
 * Callback for FileLoader; the error and downloadable flags tell the outcomes apart.
 */
package com.pelratro.mmc.gear;

import com.pelratro.mmc.persistence.model.Media;

public interface FileLoaderListener {

	void finished(String callbackId, Media media, String path, boolean error, boolean downloadable);
	
}
