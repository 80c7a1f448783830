/*
 * Drives the upgrade purchase. A subclass's PromotionLoader fetches the unlimited offer and
 * enables the button. The button, or PaymentMethodPopup, starts TokenLoader to get a Braintree
 * client token, the drop-in's result comes back in onActivityResult, and UpgradeLoader posts the
 * purchase and acts on the server's status. The three tasks share their results through
 * MyMusicCloud (offer, client token, sync status and error). Each task replaces the protected task
 * field, so onDestroy cancels whichever one is current.
 */
package com.pelratro.mmc.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.dropin.BraintreePaymentActivity;
import com.braintreepayments.api.dropin.Customization;
import com.braintreepayments.api.models.PaymentMethod;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.model.Offer;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.json.GetAvailableOffersRequest;
import com.pelratro.mmc.synchronize.request.json.GetPurchaseOptionsRequest;
import com.pelratro.mmc.synchronize.request.json.GetUserDetailsRequest;
import com.pelratro.mmc.synchronize.request.json.PurchaseOfferRequest;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.dialog.PaymentMethodPopup;
import com.pelratro.mmc.view.dialog.ProgressPopup;
import com.pelratro.mmc.view.dialog.PromoCodePopup;
import com.pelratro.mmc.view.fragment.Congratulations;
import com.pelratro.mmc.view.listener.CompletionListener;

/**
 * Shared logic of the upgrade screens. A subclass sets its layout, the views and flags below and
 * starts a PromotionLoader; the upgrade button then pays for the unlimited offer through the
 * Braintree drop-in and PurchaseOfferRequest. Only a SUCCESS answer of the server opens
 * Congratulations; the plan itself is read again from the server (GetUserDetailsRequest).
 */
public abstract class BillingActivity extends BaseActivity {

	/**
	 * Request code of the Braintree payment screen.
	 */
	public static final int REQUEST_BRAINTREE_UPGRADE = 1;

	/**
	 * Must be set by the subclass, because PromotionLoader uses it without a null check. It starts
	 * the purchase and stays disabled while offers load or when no offer is found.
	 */
	protected Button upgradeBtn;
	/**
	 * Optional. Shows the price from getAmount, or the unavailable text.
	 */
	protected TextView price;
	/**
	 * Optional. Tapping it opens PromoCodePopup, and it is disabled while offers load.
	 */
	protected TextView promoCode;
	/**
	 * When true, UpgradeLoader sends ALBUM as the free content type, together with the free
	 * content id from MyMusicCloud.
	 */
	protected boolean isFreeAlbum;
	/**
	 * Selects the trial path: upgrade skips PaymentMethodPopup, and UpgradeLoader sends the trial
	 * name.
	 */
	protected boolean isTrial;
	/**
	 * Passed on to Congratulations as the showMainPage extra after a successful purchase.
	 */
	protected boolean showMainPage;
	/**
	 * Used as the analytics event label, the item name and the description shown in the drop-in.
	 */
	protected String packageName;
	/**
	 * Holds only the most recent loader, because each new one overwrites it, so onDestroy cancels
	 * only that one.
	 */
	protected AsyncTask<Void, Void, Void> task;

	private PaymentMethodPopup paymentMethodPopup;
	/**
	 * Created in TokenLoader from the client token; onActivityResult unlocks its listeners when
	 * the payment screen returns.
	 */
	private Braintree braintree;

	/**
	 * Runs after the subclass's onCreate, so the views it looked up are set. Views a layout lacks
	 * stay null.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (upgradeBtn != null) {
			upgradeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					upgrade();
				}
			});
		}
		if (promoCode != null) {
			promoCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new PromoCodePopup(BillingActivity.this, new CompletionListener() {
						@Override
						public void completed() {
							// The validated code brings a discounted price.
							if (price != null) {
								price.setText(getAmount(MyMusicCloud.getInstance().getUnlimitedOffer()));
							}
						}
					}).show();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// cancel(true) interrupts the worker thread, and a cancelled AsyncTask calls onCancelled
		// instead of onPostExecute, so the views of a destroyed screen are not touched there.
		if (task != null) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * The trial needs no choice of payment method and goes straight to the card screen; the other
	 * offers show PaymentMethodPopup first.
	 */
	private void upgrade() {
		// Logged before the branch, so every click is counted whichever path follows.
		Tracker tracker = MyMusicCloud.getInstance().getTracker();
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory("Purchase")
				.setAction("UpgradeAccountClicked")
				.setLabel(packageName)
				.build());
		if (isTrial) {
			upgradeAccountWithCreditCard(upgradeBtn);
		} else {
			paymentMethodPopup = new PaymentMethodPopup(this);
			paymentMethodPopup.show();
		}
	}

	/**
	 * Called from PaymentMethodPopup's credit card button (and for the trial from the upgrade
	 * button). Fetches a fresh Braintree client token, then opens the payment screen.
	 */
	public void upgradeAccountWithCreditCard(Button button) {
		// Closes the method chooser if it led here; on the trial path it was never created.
		if (paymentMethodPopup != null && paymentMethodPopup.isShowing()) {
			paymentMethodPopup.dismiss();
		}
		task = new TokenLoader().execute();
	}

	/**
	 * Price text of the offer, e.g. "$7.99": the discounted price once a promotion code is set.
	 * The trial offer carries no currency, so it shows no symbol.
	 */
	private String getAmount(Offer offer) {
		// For example, a price of 9.99 with a promotion code set and a discounted price of 7.99
		// gives 7.99. String.valueOf prints the double as it is, so 8.0 shows as "8.0".
		double total = offer.getPrice();
		if (offer.getPromotionCode() != null) {
			total = offer.getPriceWithDiscount();
		}
		// Utils.getSymbol throws for a null code, so a missing currency falls back to an empty
		// symbol.
		String symbol = offer.getCurrency() != null ? Utils.getSymbol(offer.getCurrency()) : "";
		return String.format(Utils.getString(R.string.price), symbol, String.valueOf(total));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_BRAINTREE_UPGRADE) {
			// Runs for every result of this request, including cancel and errors, before the
			// result code is checked.
			braintree.unlockListeners();
			switch (resultCode) {
				case Activity.RESULT_OK:
					// These extras are read only on RESULT_OK. The nonce, not any card data, is
					// what UpgradeLoader sends.
					String paymentMethodNonce = data.getStringExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE");
					PaymentMethod method = (PaymentMethod) data.getSerializableExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD");
					// The type label sets isPayPal; any other label, such as a card type, gives
					// false.
					boolean isPayPal = method.getTypeLabel().equals("PayPal");
					task = new UpgradeLoader(paymentMethodNonce, isPayPal).execute();
					break;
				// Braintree drop-in error results
				case 2:
				case 3:
				case 4:
					Utils.showAlert(this, Utils.getString(R.string.unexpected_error_buy_message));
					break;
				// Any other code, including RESULT_CANCELED when the user backs out, closes
				// without a message.
				default:
					break;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Loads the unlimited offer behind a progress popup. The upgrade button stays disabled unless
	 * an offer came back; without one the price shows the offer as unavailable.
	 */
	class PromotionLoader extends AsyncTask<Void, Void, Void> {
		private boolean allOffers;
		private ProgressPopup popup;

		/**
		 * @param allOffers true reads the first unlimited offer of the user's offers; false (trial)
		 *            the first unlimited offer that allows a trial
		 */
		public PromotionLoader(boolean allOffers) {
			this.allOffers = allOffers;
		}

		@Override
		protected void onPreExecute() {
			// Both buttons are disabled before the request, so nothing can be bought while the
			// shared offer is being replaced.
			upgradeBtn.setEnabled(false);
			if (promoCode != null) {
				promoCode.setEnabled(false);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// publishProgress makes onProgressUpdate run on the UI thread, and that is where the
			// popup is shown.
			this.publishProgress();
			// An offer left from an earlier screen must not be sold here.
			MyMusicCloud.getInstance().setUnlimitedOffer(null);
			// The request's flag is the inverse of allOffers. When allOffers is true, nothing here
			// sets the unlimited offer, so onPostExecute finds one only if the request's own
			// handling stored it.
			GetAvailableOffersRequest request = new GetAvailableOffersRequest(!allOffers);
			NetworkManager.getInstance().doRequestAndWait(request);
			if (!allOffers) {
				MyMusicCloud.getInstance().setUnlimitedOffer(request.getOffer());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// A task cancelled before this runs shows no popup.
			if (!this.isCancelled()) {
				popup = new ProgressPopup(BillingActivity.this, R.string.processing_message, false, true, null);
				popup.show();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (popup.isShowing()) {
				popup.dismiss();
			}
			// Reads the shared offer that doInBackground cleared and may have refilled, so null
			// means no unlimited offer came back.
			Offer offer = MyMusicCloud.getInstance().getUnlimitedOffer();
			if (offer != null) {
				upgradeBtn.setEnabled(true);
				if (promoCode != null) {
					promoCode.setEnabled(true);
				}
				if (price != null) {
					price.setText(getAmount(offer));
				}
			} else if (price != null) {
				price.setText(Utils.getString(R.string.offer_unavailable));
			}
		}
	}

	/**
	 * Gets purchase options (the Braintree client token and whether a payment method is saved),
	 * then opens the Braintree drop-in for the offer.
	 */
	class TokenLoader extends AsyncTask<Void, Void, Void> {
		private ProgressPopup popup;

		@Override
		protected Void doInBackground(Void... params) {
			this.publishProgress();
			// onPostExecute reads the client token from MyMusicCloud, not from this request
			// object.
			GetPurchaseOptionsRequest request = new GetPurchaseOptionsRequest();
			NetworkManager.getInstance().doRequestAndWait(request);
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			if (!this.isCancelled()) {
				popup = new ProgressPopup(BillingActivity.this, R.string.processing_message, false, true, null);
				popup.show();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (popup.isShowing()) {
				popup.dismiss();
			}
			String clientToken = MyMusicCloud.getInstance().getClientToken();
			// With no token the purchase stops here with the generic purchase error.
			if (clientToken == null) {
				Utils.showAlert(BillingActivity.this, Utils.getString(R.string.unexpected_error_buy_message));
				return;
			}
			// Kept in the field so onActivityResult can unlock its listeners.
			braintree = Braintree.getInstance(BillingActivity.this, clientToken);
			Intent intent = new Intent(BillingActivity.this, BraintreePaymentActivity.class);
			intent.putExtra("com.braintreepayments.api.dropin.EXTRA_CLIENT_TOKEN", clientToken);
			// The drop-in shows the same price text as the screen, including any promotion
			// discount.
			Customization customization = new Customization.CustomizationBuilder()
			.primaryDescription(packageName)
			.amount(getAmount(MyMusicCloud.getInstance().getUnlimitedOffer()))
			.submitButtonText(Utils.getString(R.string.buy))
			.build();
			intent.putExtra("com.braintreepayments.api.dropin.EXTRA_CUSTOMIZATION", customization);
			// The result arrives in onActivityResult under REQUEST_BRAINTREE_UPGRADE.
			startActivityForResult(intent, REQUEST_BRAINTREE_UPGRADE);
		}
	}

	/**
	 * Buys the unlimited offer with the payment nonce. On SUCCESS the user's details are read
	 * again from the server and Congratulations opens; any other answer shows an alert.
	 */
	class UpgradeLoader extends AsyncTask<Void, Void, Void> {
		private String paymentMethodNonce;
		private boolean isPayPal;
		private ProgressPopup popup;
		/**
		 * The status saved right after the purchase call, so onPostExecute can read it on the UI
		 * thread.
		 */
		private String status;

		public UpgradeLoader(String paymentMethodNonce, boolean isPayPal) {
			this.paymentMethodNonce = paymentMethodNonce;
			this.isPayPal = isPayPal;
		}

		@Override
		protected Void doInBackground(Void... params) {
			this.publishProgress();
			// The offer stored by PromotionLoader; its promotion code, if PromoCodePopup set one,
			// goes into the request.
			Offer offer = MyMusicCloud.getInstance().getUnlimitedOffer();
			// The free album is sent as an album credit, with its id when the link named one.
			String freeContentType = isFreeAlbum ? "ALBUM" : null;
			String freeContentId = isFreeAlbum ? MyMusicCloud.getInstance().getFreeContentId() : null;
			String trialName = isTrial ? MyMusicCloud.getInstance().getTrialName() : null;
			// Cleared first, so an answer without a status is never read as an earlier SUCCESS.
			MyMusicCloud.getInstance().setSyncStatus(null);
			PurchaseOfferRequest request = new PurchaseOfferRequest(offer, paymentMethodNonce, offer.getPromotionCode(),
					freeContentType, freeContentId, isPayPal, trialName);
			NetworkManager.getInstance().doRequestAndWait(request);
			// Kept before the user details request leaves its own status.
			status = MyMusicCloud.getInstance().getSyncStatus();
			if ("SUCCESS".equals(status)) {
				GetUserDetailsRequest userDetailsRequest = new GetUserDetailsRequest();
				NetworkManager.getInstance().doRequestAndWait(userDetailsRequest);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			if (!this.isCancelled()) {
				popup = new ProgressPopup(BillingActivity.this, R.string.processing_message, false, true, null);
				popup.show();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (popup.isShowing()) {
				popup.dismiss();
			}
			if ("SUCCESS".equals(status)) {
				Offer offer = MyMusicCloud.getInstance().getUnlimitedOffer();
				// Revenue matches what getAmount showed: the discounted price when a promotion
				// code is set.
				double total = offer.getPromotionCode() != null ? offer.getPriceWithDiscount() : offer.getPrice();
				Tracker tracker = MyMusicCloud.getInstance().getTracker();
				// The transaction hit and the item hit share the transaction id from MyMusicCloud,
				// so analytics can link them; tax and shipping are reported as zero.
				tracker.send(new HitBuilders.TransactionBuilder()
				.setTransactionId(MyMusicCloud.getInstance().getTransactionId())
				.setAffiliation("GooglePlay")
				.setRevenue(total)
				.setTax(0)
				.setShipping(0)
				.setCurrencyCode(offer.getCurrency())
				.build());
				tracker.send(new HitBuilders.ItemBuilder()
				.setTransactionId(MyMusicCloud.getInstance().getTransactionId())
				.setName(packageName)
				.setSku(String.valueOf(offer.getId()))
				.setCategory("Subscription")
				.setPrice(total)
				.setQuantity(1L)
				.setCurrencyCode(offer.getCurrency())
				.build());
				Intent intent = new Intent(BillingActivity.this, Congratulations.class);
				// finish() then removes the upgrade screen, so Back from Congratulations does not
				// return here.
				intent.putExtra("com.pelratro.mmc.showMainPage", showMainPage);
				startActivity(intent);
				finish();
			} else if ("PURCHASE_NOT_ALLOWED".equals(status)) {
				Utils.showAlert(BillingActivity.this, Utils.getString(R.string.purchase_not_allowed));
			} else if ("ERROR".equals(status) || "PROCESSOR_DECLINED".equals(status) ||
					"PROCESSOR_PROCESSOR_DECLINED".equals(status) ||
					"PROCESSOR_TRANSACTION_NOT_ALLOWED".equals(status)) {
				Utils.showAlert(BillingActivity.this, Utils.getString(R.string.purchase_error_message));
			} else {
				// Any other status, including null when none came back, shows the server's error
				// text if it is not blank, and otherwise the generic purchase error.
				String message = MyMusicCloud.getInstance().getSyncError();
				if (message != null && !message.trim().equals("")) {
					Utils.showAlert(BillingActivity.this, message);
				} else {
					Utils.showAlert(BillingActivity.this, Utils.getString(R.string.unexpected_error_buy_message));
				}
			}
		}
	}
}
