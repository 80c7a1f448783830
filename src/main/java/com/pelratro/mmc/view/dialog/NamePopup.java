/*
 * Dialog with no title and a single text field that spans the screen width. The caller's listener
 * runs after OK and pulls the entered name through getName; cancel gives no callback. The text
 * field exists only once onCreate has run, so getName works only after the dialog has been shown.
 */
package com.pelratro.mmc.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import com.pelratro.mmc.R;

/**
 * Asks for a playlist name. OK closes the dialog and runs the listener, which reads the text with
 * getName(); cancel only closes it.
 */
public class NamePopup extends Dialog {
	// Named in full: inside a Dialog, OnClickListener means DialogInterface.OnClickListener.
	private com.pelratro.mmc.view.listener.OnClickListener listener;
	/**
	 * Stays null until onCreate, so calling getName before the dialog is shown throws
	 * NullPointerException.
	 */
	private EditText name;

	public NamePopup(Context context, com.pelratro.mmc.view.listener.OnClickListener listener) {
		super(context);
		this.listener = listener;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.name_popup);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		name = (EditText) findViewById(R.id.name);
		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismiss comes first. The field still holds the EditText afterwards, so the
				// listener can read the name after the dialog has closed.
				dismiss();
				listener.onClick();
			}
		});
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * The text entered, as typed.
	 */
	public String getName() {
		// No trimming and no empty check: a blank entry reaches the listener as "".
		return name.getText().toString();
	}
}
