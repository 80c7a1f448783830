/*
 * Collects a promotion code and validates it with the server for the current unlimited offer. The
 * OK button rejects blank or whitespace-only input with an alert. Otherwise it stores the text,
 * dismisses the dialog and starts ValidatePromotionLoader, which shows a progress popup and sends
 * the request while waiting on a background thread. On SUCCESS the code is attached to the offer
 * and the optional CompletionListener is told. Two known error codes show a matching alert, and
 * any other error shows nothing.
 */
package com.pelratro.mmc.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.json.ValidatePromotionCodeRequest;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.listener.CompletionListener;

public class PromoCodePopup extends Dialog {
	private Context context;
	private CompletionListener completion;
	private String promoCode;
	public PromoCodePopup(Context context, CompletionListener completion) {
		super(context);
		this.context = context;
		this.completion = completion;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.promo_code_popup);
		this.setCancelable(true);
		// This local EditText shadows the promoCode String field: the click handler reads the
		// view, while setPromoCode writes the field.
		final EditText promoCode = (EditText) findViewById(R.id.promo_code);
		Button ok = (Button)findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!promoCode.getText().toString().trim().equals("")){
					// Only the emptiness check trims, so an entry of "  ABC " is stored and sent
					// with its spaces.
					setPromoCode(promoCode.getText().toString());
					dismiss();
					new ValidatePromotionLoader().execute(getPromoCode());	
				}else{
					// The context must be an Activity for this alert and for the progress popup
					// below.
					Utils.showAlert((Activity)context, Utils.getString(R.string.invalid_promo_code));
				}
			}
		});
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
	
	public String getPromoCode() {
		return promoCode;
	}

	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}

	/**
	 * An inner, non-static class, so it reads the dialog's context, promoCode and completion
	 * fields directly.
	 */
	class ValidatePromotionLoader extends AsyncTask<String, Void, String>{
		private ValidatePromotionCodeRequest request;
		private ProgressPopup popup;
		
		public ValidatePromotionLoader(){
			
		}

		@Override
		protected String doInBackground(String... params) {
			// Publishing from doInBackground makes onProgressUpdate run on the UI thread, where
			// the progress popup is created.
			this.publishProgress();
			request = new ValidatePromotionCodeRequest(MyMusicCloud.getInstance().getUnlimitedOffer(), params[0]);
			NetworkManager.getInstance().doRequestAndWait(request);
			// The result is read from the app singleton's sync status after doRequestAndWait
			// returns, not from the request object.
			return MyMusicCloud.getInstance().getSyncStatus();
		}
		
		protected void onProgressUpdate(Void... values) {
			if (!this.isCancelled()) {
				popup = new ProgressPopup((Activity)context, R.string.processing_message, false, true, null);
				popup.show();
			}	
		};
		
		protected void onPostExecute(String result) {
			if (popup.isShowing()){
				popup.dismiss();
			}
			if(result.equals("SUCCESS")){
				// Uses the outer promoCode field, the value stored by setPromoCode just before the
				// task started.
				MyMusicCloud.getInstance().getUnlimitedOffer().setPromotionCode(promoCode);
				if(completion != null){
					completion.completed();
				}
			}else{
				String error = MyMusicCloud.getInstance().getSyncError();
				// Only these two error codes produce an alert; any other value ends the task
				// silently.
				if(error.equals("INVALID_PROMOTION_CODE")){
					Utils.showAlert((Activity)context, context.getResources().getString(R.string.invalid_promotion_code));
				}else if(error.equals("PROMOTION_USED_BEFORE")){
					Utils.showAlert((Activity)context, context.getResources().getString(R.string.promotion_code_used_before));
				}
			}
			
		}
	}
}
