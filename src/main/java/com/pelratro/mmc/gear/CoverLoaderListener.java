/*
 * Callback for a cover load; width and height both receive iconSize.
 */
package com.pelratro.mmc.gear;

import com.pelratro.mmc.persistence.model.Model;

public interface CoverLoaderListener {

	void finished(String callbackId, Model model, String path, int width, int height, boolean error);
	
}
