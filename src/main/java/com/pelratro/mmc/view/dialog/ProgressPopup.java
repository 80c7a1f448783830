/*
 * A titleless progress dialog set up entirely in its constructor, so it can be shown right after
 * it is built. The bar runs from 0 to 100, and its indeterminate drawable gets the same tint in
 * both modes. The back key is always consumed; only when the popup is cancelable does it also
 * dismiss and call the optional OnBackListener. show(Runnable) runs the given work on the calling
 * thread between show and dismiss.
 */
package com.pelratro.mmc.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelratro.mmc.R;
import com.pelratro.mmc.view.listener.OnBackListener;

public class ProgressPopup extends Dialog {
	private ProgressBar progress;
	private TextView message;
	/**
	 * Read by the key listener to decide whether back dismisses; it also drives setCancelable.
	 */
	private boolean cancelable;
	private OnBackListener backListener;

	public ProgressPopup(Activity activity, int messageId, boolean cancelable, boolean indeterminate, OnBackListener listener) {		
		super(activity);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progress_popup);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);		
		this.cancelable = cancelable;
		progress = (ProgressBar) findViewById(R.id.progress);
		message = (TextView) findViewById(R.id.message);
		message.setText(messageId);
		// A 0 to 100 range makes setProgress take a percentage: 50 fills half the bar.
		progress.setProgress(0);
		progress.setMax(100);
		backListener = listener;
		if(!indeterminate){
			progress.setIndeterminate(false);
			Drawable indeterminateDrawable = progress.getIndeterminateDrawable();
			if (indeterminateDrawable != null) {
				indeterminateDrawable.setColorFilter(0xff00a4e7, PorterDuff.Mode.SRC_IN);
			}				
		}
		else{
			Drawable indeterminateDrawable = progress.getIndeterminateDrawable();
			if (indeterminateDrawable != null) {
				indeterminateDrawable.setColorFilter(0xff00a4e7, PorterDuff.Mode.SRC_IN);
			}
		}
		this.setCancelable(cancelable);
		this.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only KEYCODE_BACK is handled; other keys return false and fall through to
				// default handling.
				boolean handled = false;
				switch (event.getKeyCode())
				{
				case KeyEvent.KEYCODE_BACK:
					if(cancelable){
						dismiss();
						if(backListener != null){
							backListener.onBack();
						}
					}
					// Back is reported as handled even when not cancelable, so the default back
					// behaviour never runs.
					handled = true;
					break;
				}
				return handled;
			}
		});
	}

	/**
	 * The runnable runs synchronously on the caller's thread; if it throws, dismiss() is not
	 * reached and the popup stays on screen.
	 */
	public void show(final Runnable runnable) {
		show();
		runnable.run();
		dismiss();
	}

	public void setProgress(int value) {
		progress.setProgress(value);
	}
	
	public void setOnBackListener(OnBackListener listener){
		this.backListener = listener;
	}
}
