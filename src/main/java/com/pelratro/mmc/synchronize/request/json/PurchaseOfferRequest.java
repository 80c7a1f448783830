/*
 * Posts an offer purchase as JSON to one endpoint in two forms. One carries payment-provider data
 * such as a nonce, a promo code and tokens, and the other is for in-app purchases. The response is
 * read whole and handed to JSONParser, and nothing from it is stored on the request.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.parser.JSONParser;
import com.pelratro.mmc.persistence.model.Offer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PurchaseOfferRequest extends JSONRequest {

	/**
	 * The body combines the offer with the nonce, promo code, free-media and PayPal tokens, the
	 * PayPal flag and the offer title.
	 */
	public PurchaseOfferRequest(Offer offer, String paymentMethodNonce, String promoCode, String uniqueTokenForFreeMedia,
			String uniqueTokenForPayPal, boolean isPayPal, String offerTitle) {
		super();
		setUrl("https://www.media-backend.example/TMusic/rest/user/purchaseOfferByProvider");
		setDataToSend(JSONBuilder.buildPurchaseOfferObjectForBraintree(offer, paymentMethodNonce, promoCode, uniqueTokenForFreeMedia, uniqueTokenForPayPal, isPayPal, offerTitle));
		setPost(true);
	}

	public PurchaseOfferRequest(Offer offer) {
		super();
		setUrl("https://www.media-backend.example/TMusic/rest/user/purchaseOfferByProvider");
		setDataToSend(JSONBuilder.buildPurchaseOfferObjectForInApp(offer));
		setPost(true);
	}

	@Override
	protected void readResponse(InputStream inputStream) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		StringBuilder builder = new StringBuilder();

		String line;

		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}

		reader.close();

		// The result is visible only through what JSONParser records, since this request keeps no
		// field for it.
		JSONParser.parsePurchaseOfferRequest(builder.toString());
	}

}
