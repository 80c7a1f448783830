/*
 * Asks the user whether uploads should go over Wi-Fi or mobile data, then starts uploading. Each
 * choice dismisses the dialog and stores "0" (wifi) or "1" (mobile) under uploadMethod. It then
 * hands every Audio matching MustUploadMedia to FileScanner.upload. An underlined text link
 * animates the card over to an explanation panel, and the back button animates it back, both by
 * animating the shared layout view.
 */
package com.pelratro.mmc.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.filesystem.FileScanner;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.MustUploadMedia;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.view.animation.FlipAnimation;

public class ConnectionTypePopup extends Dialog {
	private Button wifi;
	private Button mobile;
	private Button back;

	private TextView howImportWorks;
	private Context context;

	public ConnectionTypePopup(Context context) {
		super(context, R.style.GettingStartedPopup);
		this.context = context;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Not cancelable, so the back key and outside taps are ignored; the dialog closes only
		// through the wifi or mobile button.
		this.setCancelable(false);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.connection_type_popup);

		howImportWorks = (TextView)findViewById(R.id.howImportWorks);

		// The whole string is underlined, from index 0 to its length, so the text reads as a link.
		String text = context.getResources().getString(R.string.music_found_03);
		SpannableString content = new SpannableString(text);
		content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
		howImportWorks.setText(content);
		howImportWorks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flip();
			}
		});

		wifi = (Button) findViewById(R.id.wifi);
		wifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				MyMusicCloud.getInstance().setConfigurationKey("uploadMethod", "0");
				// The list is queried at click time, so it reflects the database at the moment of
				// the choice, not when the dialog opened.
				FileScanner.getInstance().upload(GenericDAO.getInstance().getAll(Audio.class, new MustUploadMedia(), true, false));					
			}
		});

		mobile = (Button) findViewById(R.id.mobile);
		mobile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				MyMusicCloud.getInstance().setConfigurationKey("uploadMethod", "1");
				// Same upload as the wifi path; only the stored uploadMethod value differs.
				FileScanner.getInstance().upload(GenericDAO.getInstance().getAll(Audio.class, new MustUploadMedia(), true, false));
			}
		});

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unflip();
			}
		});
	}

	private void flip() {
		View layout = findViewById(R.id.layout);
		View upload = findViewById(R.id.upload);
		View howItWorks = findViewById(R.id.howItWorks);

		// The animation is built from upload to howItWorks. If upload is already GONE the
		// explanation face is showing, so reverse() makes it run the other way.
		FlipAnimation animation = new FlipAnimation(upload, howItWorks);

		if (upload.getVisibility() == View.GONE) {
			animation.reverse();
		}
		layout.startAnimation(animation);
	}

	private void unflip() {
		View layout = findViewById(R.id.layout);
		View upload = findViewById(R.id.upload);
		View howItWorks = findViewById(R.id.howItWorks);

		// Mirror of flip with the roles swapped: it is built from howItWorks to upload and
		// reversed when howItWorks is already GONE.
		FlipAnimation animation = new FlipAnimation(howItWorks, upload);

		if (howItWorks.getVisibility() == View.GONE) {
			animation.reverse();
		}
		layout.startAnimation(animation);
	}
}
