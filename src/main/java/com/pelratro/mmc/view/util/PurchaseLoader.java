/*
 * Purchases a store element in the background and shows the outcome. One constructor is for a paid
 * purchase and takes a payment nonce and a PayPal flag; the other is for the free-content path.
 * doInBackground shows the progress popup through publishProgress. Unless offline mode is on, it
 * then fetches purchase options, sends the purchase, refreshes the user details and options on
 * success, and sends a local purchase broadcast. onPostExecute reads the shared sync status, sends
 * analytics and shows the success popup on SUCCESS, or maps known status codes to alert messages.
 */
package com.pelratro.mmc.view.util;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.json.GetPurchaseOptionsRequest;
import com.pelratro.mmc.synchronize.request.json.GetUserDetailsRequest;
import com.pelratro.mmc.synchronize.request.json.PurchaseContentRequest;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.adapter.StoreElement;
import com.pelratro.mmc.view.dialog.ProgressPopup;
import com.pelratro.mmc.view.dialog.PurchasePopup;
import com.pelratro.mmc.view.dialog.SuccessfullyPurchasePopup;

public class PurchaseLoader extends AsyncTask<Void, Void, String> {
	
	private Activity activity;
	
	private StoreElement element;
	
	private String paymentMethodNonce;
	
	private ProgressPopup popup;
	
	private boolean isPayPal;
	
	private boolean purchasingFreeContent;
	
	public PurchaseLoader(final Activity activity, final StoreElement element, 
			final String paymentMethodNonce, final boolean isPayPal) {
		
		this.activity = activity;
		this.element = element;
		this.paymentMethodNonce = paymentMethodNonce;
		this.isPayPal = isPayPal;
	}
	
	/**
	 * The free-content constructor leaves paymentMethodNonce null and isPayPal false, so
	 * doInBackground must take the element-only request branch.
	 */
	public PurchaseLoader(final Activity activity, final StoreElement element, 
			final boolean purchasingFreeContent) {
		
		this.activity = activity;
		this.element = element;
		this.purchasingFreeContent = purchasingFreeContent;
	}

	@Override
	protected String doInBackground(Void... params) {
		// Needs to be done for ProgressDialog.
		this.publishProgress();
		if (!MyMusicCloud.getInstance().isOfflineMode()) {
			// Get purchase options.
			GetPurchaseOptionsRequest options = new GetPurchaseOptionsRequest();
	    	// Options are fetched and waited on before the purchase request is built.
	    	NetworkManager.getInstance().doRequestAndWait(options);
	    	// Initiate purchase.
	    	PurchaseContentRequest request = null;
	    	// Free content, such as an album priced "0.00" from StoreHelper, sends only the
	    	// element; paid content also sends the nonce and the PayPal flag.
	    	if (purchasingFreeContent) {
	    		request = new PurchaseContentRequest(element);
	    	} else {
	    		request = new PurchaseContentRequest(element, paymentMethodNonce, isPayPal);
	    	}
	    	NetworkManager.getInstance().doRequestAndWait(request);
	    	// The sync status is application-wide state left by the last request waited on; only
	    	// the literal SUCCESS triggers the refresh.
	    	if (MyMusicCloud.getInstance().getSyncStatus().equals("SUCCESS")) {
	    		// Refresh user details and purchase options when payment succeeds.
				GetUserDetailsRequest userDetailsRequest = new GetUserDetailsRequest();
		    	NetworkManager.getInstance().doRequestAndWait(userDetailsRequest);
		    	GetPurchaseOptionsRequest purchaseOptionsRequest = new GetPurchaseOptionsRequest();
		    	NetworkManager.getInstance().doRequestAndWait(purchaseOptionsRequest);
	    	}
	    	// Notify UI about the purchase.
	    	Intent intent = new Intent("com.pelratro.mmc.purchase");
			// The broadcast is sent whatever the purchase status, as long as offline mode is off.
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    	}
		// On success, the two refresh requests run after the purchase, so this returns whatever
		// status the last refresh left.
		return MyMusicCloud.getInstance().getSyncStatus();
	}
	
	@Override
    protected void onProgressUpdate(Void... params) {
        if (!isCancelled()) {
        	popup = new ProgressPopup(activity, R.string.processing_message, false, true, null);
            popup.show();
        }
    }
	
    @Override
    protected void onPostExecute(String result) {
    	if (popup.isShowing()) {
    		popup.dismiss();
    	}
    	// The result parameter is not read; the status is read again from the singleton, which no
    	// request changes in between.
    	String status = MyMusicCloud.getInstance().getSyncStatus();
    	// Response is success.
		if (status != null && status.equals("SUCCESS")) {
			Tracker tracker = MyMusicCloud.getInstance().getTracker();
			String store = MyMusicCloud.getInstance().getStore();
			String currency = MyMusicCloud.getInstance().getCurrency();
			// Two hits are sent under the same transaction id: this one for the transaction, then
			// one for the item. A price of "0.99" gives revenue 0.99 and item price 0.99 with
			// quantity 1. The currency falls back to the element's alpha currency when the
			// singleton has none.
			tracker.send(new HitBuilders.TransactionBuilder()
            .setTransactionId(MyMusicCloud.getInstance().getTransactionId())
            .setAffiliation(store != null ? store : "7Digital")
            .setRevenue(Double.parseDouble(element.getPrice()))
            .setTax(0)
            .setShipping(0)
            .setCurrencyCode(currency != null ? currency : element.getAlphaCurrency())
            .build());
			// Add a product information.
			tracker.send(new HitBuilders.ItemBuilder()
            .setTransactionId(MyMusicCloud.getInstance().getTransactionId())
            .setName(element.getTitle())
            .setSku(element.getId())
            .setCategory(element.isAlbum() ? "Album" : "Track")
            .setPrice(Double.parseDouble(element.getPrice()))
            .setQuantity(1L)
            .setCurrencyCode(currency != null ? currency : element.getAlphaCurrency())
            .build());				
			// Any open purchase popup is closed before the success popup is shown.
			if (PurchasePopup.getInstance() != null) {
				PurchasePopup.getInstance().dismiss();
        	}
			new SuccessfullyPurchasePopup(activity, element).show();
		// Response is items already purchased.
		} else if ("ITEMS_ALREADY_PURCHASED".equals(status)) {
			Utils.showAlert(activity, Utils.getString(R.string.purchase_items_already_purchased_message));
		// Response is unknown or already consumed payment method nonce.
		} else if ("PAYMENT_METHOD_PAYMENT_METHOD_NONCE_UNKNOWN".equals(status) ||
				"TRANSACTION_PAYMENT_METHOD_NONCE_CONSUMED".equals(status)) {
			// An unknown or already consumed payment nonce is shown as a generic unexpected error.
			Utils.showAlert(activity, Utils.getString(R.string.unexpected_error_message));
		// Response is purchase not allowed.
		} else if ("PURCHASE_NOT_ALLOWED".equals(status)) {
			Utils.showAlert(activity, Utils.getString(R.string.purchase_not_allowed));
		// Response is payment error or declined.
		} else if ("ERROR".equals(status) || "PROCESSOR_DECLINED".equals(status) ||
				"PROCESSOR_PROCESSOR_DECLINED".equals(status) || 
				"PROCESSOR_TRANSACTION_NOT_ALLOWED".equals(status)) {
			// General errors and processor declines all share one purchase error message.
			Utils.showAlert(activity, Utils.getString(R.string.purchase_error_message));
		// Response is fail and error appears.
		} else {
			// Any other status, including null, shows the server's sync error text when it is not
			// blank. Text such as "   " falls through to the generic buy error message.
			String message = MyMusicCloud.getInstance().getSyncError();
			if (message != null && !message.trim().equals("")) {
    			Utils.showAlert(activity, message);
			// Response is fail and no error appears.
    		} else {
    			Utils.showAlert(activity, Utils.getString(R.string.unexpected_error_buy_message));
    		}
		}
    }
	
}
