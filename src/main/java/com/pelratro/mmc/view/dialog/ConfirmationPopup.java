/*
 * Two-button dialog with no title that spans the screen width and shows the message it was built
 * with. Only the confirm path calls the app's listener; cancel, like the back key, closes it
 * without telling the caller.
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
 * Asks the user to confirm the message. Confirm closes the dialog and then runs the listener;
 * cancel only closes it.
 */
public class ConfirmationPopup extends Dialog {
	/**
	 * Shown as given; it is set before onCreate runs.
	 */
	private String message;
	// Named in full: inside a Dialog, OnClickListener means DialogInterface.OnClickListener.
	private com.pelratro.mmc.view.listener.OnClickListener listener;

	public ConfirmationPopup(Context context, String message, com.pelratro.mmc.view.listener.OnClickListener listener) {
		super(context);
		this.message = message;
		this.listener = listener;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.confirmation_popup);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		TextView msg = (TextView) findViewById(R.id.message);
		msg.setText(message);
		Button confirm = (Button) findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is closed before the listener runs, so whatever the listener opens is
				// not shown under this dialog. The listener must not be null, or this throws after
				// the dialog has already closed.
				dismiss();
				listener.onClick();
			}
		});
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No callback on cancel, so the caller cannot tell a cancel from the back key.
				dismiss();
			}
		});
	}
}
