/*
 * Shows a store item's price, title, subtitle and album cover, and starts a Braintree drop-in
 * payment when purchase is tapped. The constructor stores the newest popup in a static field,
 * which getInstance() exposes along with getBraintree(). On purchase the element is saved on the
 * app singleton, and a cached client token starts the payment activity at once. Without one,
 * TokenLoader fetches purchase options in the background and starts it only if a token then
 * exists. The result goes to the hosting BaseFragmentActivity under REQUEST_BRAINTREE_PURCHASE,
 * and the three listener callbacks have empty bodies.
 */
package com.pelratro.mmc.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.dropin.BraintreePaymentActivity;
import com.braintreepayments.api.dropin.Customization;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.squareup.picasso.NetworkPolicy;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.json.GetPurchaseOptionsRequest;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.adapter.StoreElement;
import com.pelratro.mmc.view.fragment.BaseFragmentActivity;

public class PurchasePopup extends AlertDialog implements Braintree.PaymentMethodNonceListener, Braintree.ErrorListener {
    /**
     * Request code the hosting activity must match in onActivityResult to pick out the payment
     * result.
     */
    public static final int REQUEST_BRAINTREE_PURCHASE = 1;
	
	private Context context;
	private TextView price;
	private TextView title;
	private TextView subtitle;
	private ImageView cover;
	private StoreElement element;	
	/**
	 * Overwritten by every constructor call, so it refers to the most recently built popup, even
	 * after that popup is dismissed.
	 */
	private static PurchasePopup instance;
	private Braintree braintree;
	private AsyncTask task;
	
	public PurchasePopup(Context context, StoreElement element){
		super(context);
		this.context = context;		
		this.element = element;
		instance = this;
	}
	
	public static PurchasePopup getInstance(){
		return instance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.purchase_popup);
		final Button purchase = (Button) findViewById(R.id.purchase);

		purchase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stored on the singleton before either path runs, so the purchased item is
				// available wherever the payment result is handled.
				MyMusicCloud.getInstance().setPurchaseElement(element);
				String clientToken = MyMusicCloud.getInstance().getClientToken();
				// A null token means none is cached; TokenLoader requests purchase options and
				// then opens the same payment screen itself.
				if(clientToken == null){
					task = new TokenLoader().execute();
				}else{	
					braintree = Braintree.getInstance(context, MyMusicCloud.getInstance().getClientToken());
					// Only this path registers the popup as a Braintree listener; the TokenLoader
					// path creates the Braintree object without addListener.
					braintree.addListener(PurchasePopup.this);
					Intent intent = new Intent(context, BraintreePaymentActivity.class);					
					intent.putExtra("com.braintreepayments.api.dropin.EXTRA_CLIENT_TOKEN", clientToken);
					Customization customization = new Customization.CustomizationBuilder()
					.primaryDescription(element.getTitle())
					.secondaryDescription(element.getSubtitle())
					.amount(element.getAmount())
					.submitButtonText(Utils.getString(R.string.buy))
					.build();
					// The token and customization are passed under the drop-in library's own extra
					// keys, and the launch needs the context to be a BaseFragmentActivity.
					intent.putExtra("com.braintreepayments.api.dropin.EXTRA_CUSTOMIZATION", customization);
					((BaseFragmentActivity)context).startActivityForResult(intent, REQUEST_BRAINTREE_PURCHASE);
				}
			}
		});

		price = (TextView) findViewById(R.id.price);
		title = (TextView) findViewById(R.id.title);
		subtitle = (TextView) findViewById(R.id.subtitle);
		cover = (ImageView) findViewById(R.id.cover);
		price.setText(element.getAmount());
		title.setText(element.getTitle());
		subtitle.setText(element.getSubtitle());
		String coverId;
		// An album uses its own id for the cover, and a single track uses its album's id, so both
		// show album artwork.
		if(element.isAlbum()){
			coverId = element.getId();
		}else{
			coverId = element.getAlbumId();
		}
		// The edge length is written twice into the file name: with size 100 and a user id of u1,
		// the name ends in 100_100_u1.png.
		int size = 100;
		// getId() is called on this user, so someone must be logged in before the popup is
		// created. NetworkPolicy.NO_CACHE below makes Picasso skip its HTTP cache, and the album
		// drawable serves as both placeholder and error image.
		User loggedUser = MyMusicCloud.getInstance().getLoggedUser();
		// cover URL: <base>/<id>/<width>_<height>_<userId>.png
		MyMusicCloud.getImageLoader().load("https://cdn.example/mediaCovers/AlbumCover".concat("/").concat(coverId).concat("/")
				.concat(String.valueOf(size)).concat("_").concat(String.valueOf(size)).concat("_").concat(loggedUser.getId())
				.concat(".png")).
				error(R.drawable.list_album_cover).
				placeholder(R.drawable.list_album_cover).
				networkPolicy(NetworkPolicy.NO_CACHE).
				into(cover);
	}

	@Override
	public void onUnrecoverableError(Throwable throwable) {

	}

	@Override
	public void onRecoverableError(ErrorWithResponse error) {

	}

	@Override
	public void onPaymentMethodNonce(String paymentMethodNonce) {

	}
	
	/**
	 * Null until a purchase has started with an available client token.
	 */
	public Braintree getBraintree(){
		return braintree;
	}
	
	/**
	 * An inner, non-static task: it reads the popup's context and element and writes its braintree
	 * field.
	 */
	class TokenLoader extends AsyncTask<Void, Void, Void>{
		private GetPurchaseOptionsRequest request;
		private ProgressPopup popup;

		@Override
		protected Void doInBackground(Void... params) {
			// Publishing here makes onProgressUpdate show the progress popup on the UI thread
			// before the blocking request starts.
			this.publishProgress();						
			request = new GetPurchaseOptionsRequest();
			// Blocks this background thread until the request completes; the token is then read
			// from the app singleton in onPostExecute.
			NetworkManager.getInstance().doRequestAndWait(request);
			return null;
		}	
		
		protected void onProgressUpdate(Void... values) {
			if (!this.isCancelled()) {
				popup = new ProgressPopup((Activity)context, R.string.processing_message, false, true, null);
				popup.show();
			}	
		}
		
		protected void onPostExecute(Void result) {
			if (popup.isShowing()){
				popup.dismiss();
			}
			String clientToken = MyMusicCloud.getInstance().getClientToken();
			// If the token is still null after the request, the spinner simply closes and no
			// payment screen opens.
			if(clientToken != null){
				braintree = Braintree.getInstance(context, clientToken);
				Intent intent = new Intent(context, BraintreePaymentActivity.class);					
				intent.putExtra("com.braintreepayments.api.dropin.EXTRA_CLIENT_TOKEN", clientToken);
				Customization customization = new Customization.CustomizationBuilder()
				.primaryDescription(element.getTitle())
				.secondaryDescription(element.getSubtitle())
				.amount(element.getAmount())
				.submitButtonText(Utils.getString(R.string.buy))
				.build();
				intent.putExtra("com.braintreepayments.api.dropin.EXTRA_CUSTOMIZATION", customization);
				((BaseFragmentActivity)context).startActivityForResult(intent, REQUEST_BRAINTREE_PURCHASE);
			}			
		}		
	}
}
