/*
 * Asks the server to buy one store element. Both constructors post to the same endpoint, and only
 * the body differs: one JSONBuilder object for free content, another that carries the payment
 * nonce and a PayPal flag. The reply is read whole and passed to
 * JSONParser.parsePurchaseContentRequest.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.parser.JSONParser;
import com.pelratro.mmc.view.adapter.StoreElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Buys a store track or album: free content, or paid content with a payment nonce.
 */
public class PurchaseContentRequest extends JSONRequest {

	/**
	 * Used for content that costs nothing, so no payment data goes into the body.
	 */
	public PurchaseContentRequest(StoreElement element) {
		super();
		setUrl("https://www.media-backend.example/TMusic/rest/user/purchaseContentByProvider");
		setDataToSend(JSONBuilder.buildPurchaseFreeContentObject(element));
	}

	/**
	 * isPayPal tells JSONBuilder which kind of payment method produced the nonce.
	 */
	public PurchaseContentRequest(StoreElement element, String paymentMethodNonce, boolean isPayPal) {
		super();
		setUrl("https://www.media-backend.example/TMusic/rest/user/purchaseContentByProvider");
		setDataToSend(JSONBuilder.buildPurchaseContentObject(element, paymentMethodNonce, isPayPal));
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

		JSONParser.parsePurchaseContentRequest(builder.toString());
	}

}
