/*
 * Modal message box with no title bar that fills the screen width and shows a fixed message; the
 * OK button only dismisses it.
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

import com.pelratro.mmc.R;

/**
 * Message box with a single OK button that closes it.
 */
public class Alert extends Dialog {
	private String message;

	public Alert(Context context, String message) {
		super(context);
		this.message = message;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert);
		// Must come after setContentView: full screen width, height fitted to the text.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		TextView msg = (TextView) findViewById(R.id.message);
		msg.setText(message);
		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
