/*
 * Screen shown when no music is found. Its ok handler, whose View parameter fits a layout onClick,
 * clears the scan-and-match flags, sets "currentStep" to "2", and sends an ACTIVE status request
 * with 0. It then broadcasts "com.pelratro.mmc.finish", which MusicFound listens for, and closes.
 */
package com.pelratro.mmc.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.json.StatusRequest;

public class NoMusicFound extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_music_found);
	}
	
	public void ok (View v) {
		MyMusicCloud.getInstance().setConfigurationKey("resumeScanAndMatch", "0");
		MyMusicCloud.getInstance().setConfigurationKey("scanAndMatch", "0");
		MyMusicCloud.getInstance().setConfigurationKey("currentStep", "2");
		StatusRequest request = new StatusRequest(StatusRequest.Status.ACTIVE, 0);
		NetworkManager.getInstance().doRequest(request);
		Intent intent = new Intent("com.pelratro.mmc.finish");
		LocalBroadcastManager.getInstance (NoMusicFound.this).sendBroadcast(intent);
		finish();
	}
}
