/*
 * Success dialog built from two counters read from the app configuration. Their sum is put into
 * the tracks_backed_up text, and OK only closes the dialog.
 */
package com.pelratro.mmc.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.util.Utils;

/**
 * Tells the user how many tracks found on the device are now in their cloud (the imported and
 * uploaded counts the import keeps in the configuration). OK closes it.
 */
public class ImportedSuccessfullyPopup extends Dialog {

	public ImportedSuccessfullyPopup(Context context) {
		super(context);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.imported_successfully_popup);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Worked through: imported "3" and uploaded "" give 3 + 0 = 3. The counts are read when
		// the dialog is created, not when it is constructed.
		int count = count("mediaImportedCount") + count("mediaUploadedCount");
		((TextView) findViewById(R.id.message)).setText(String.format(Utils.getString(R.string.tracks_backed_up), String.valueOf(count)));
		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private static int count(String key) {
		String value = MyMusicCloud.getInstance().getConfiguration(key);
		// A missing or empty value counts as 0; any other text that is not a whole number makes
		// Integer.parseInt throw NumberFormatException.
		return value == null || value.equals("") ? 0 : Integer.parseInt(value);
	}
}
