/*
 * Shows the price of the unlimited offer and lets the user start a credit-card upgrade. With an
 * offer present, the label is filled from the R.string.price format with the currency symbol and a
 * price. The discounted price is used whenever a promotion code is set. Without an offer it shows
 * an unavailable message. The credit-card button hands control to the hosting BillingActivity.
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
import com.pelratro.mmc.view.activity.BillingActivity;

public class PaymentMethodPopup extends Dialog {
	private Button creditCard;
	private Button googleWallet;
	private Button payPal;
	private TextView price;
	private Context context;

	public PaymentMethodPopup(Context context) {
		super(context);
		this.context = context;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.payment_methods_popup);
		price = (TextView) findViewById(R.id.price);				
		
		creditCard = (Button) findViewById(R.id.credit_card);
		creditCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The constructor's context must be a BillingActivity, or this cast throws
				// ClassCastException.
				BillingActivity activity =(BillingActivity)context;
				activity.upgradeAccountWithCreditCard(creditCard);
			}
		});
        if(MyMusicCloud.getInstance().getUnlimitedOffer() != null){
            double totalPrice = MyMusicCloud.getInstance().getUnlimitedOffer().getPrice();
            if(MyMusicCloud.getInstance().getUnlimitedOffer().getPromotionCode() != null){
                // A non-null promotion code alone selects the discounted price; with a price of
                // 9.99 and any code set, getPriceWithDiscount() replaces 9.99.
                totalPrice = MyMusicCloud.getInstance().getUnlimitedOffer().getPriceWithDiscount();
            }
            // String.valueOf(double) prints the plain double, so 4.5 shows as "4.5" and 5.0 as
            // "5.0", not as a fixed two-decimal amount.
            price.setText(String.format(Utils.getString(R.string.price), Utils.getSymbol(MyMusicCloud.getInstance().getUnlimitedOffer().getCurrency()), String.valueOf(totalPrice)));	
        }else{
            price.setText(Utils.getString(R.string.offer_unavailable));
        }
		
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
}
