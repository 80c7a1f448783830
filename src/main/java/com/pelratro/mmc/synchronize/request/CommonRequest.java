/*
 * Base request with five retries and form-encoded content. Every error response first sets the
 * sync status to NO_RECEPTION and clears the sync error.
 */
package com.pelratro.mmc.synchronize.request;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.util.Utils;

public class CommonRequest extends ConnectionRequest {

	public CommonRequest() {
		super();
		setRetryCount(5);
		setContentType(ContentType.X_WWW_FORM_URL_ENCODED);
	}

	protected void handleErrorResponseCode(int responseCode) {

		MyMusicCloud.getInstance().setSyncStatus("NO_RECEPTION");

		MyMusicCloud.getInstance().setSyncError(null);

		// 500 and 503 bypass the parent handler. The request is marked failed and a toast is
		// shown, and 503 also zeroes the retries.
		if(responseCode != 500 && responseCode != 503 ) {
			super.handleErrorResponseCode(responseCode);
		} else {
			setError(true);
			if(responseCode == 503) {
				setRetryCount(0);

				Utils.showToast(Utils.getString(R.string.my_music_cloud_down));
			} else {
				Utils.showToast(Utils.getString(R.string.unexpected_error_message));
			}
		}
	}

}
