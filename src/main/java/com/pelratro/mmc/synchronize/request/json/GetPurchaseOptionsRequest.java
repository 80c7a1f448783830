/*
 * Sets only the URL, with no data to send and no setPost call, then hands the joined answer text
 * to JSONParser.parsePurchaseOptionsRequest.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Fetches the user's purchase options: saved payment method and payment token.
 */
public class GetPurchaseOptionsRequest extends JSONRequest {

	public GetPurchaseOptionsRequest() {
		super();
		setUrl("https://www.media-backend.example/TMusic/rest/user/purchaseOptions");
	}

	@Override
	protected void readResponse(InputStream inputStream) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		StringBuilder builder = new StringBuilder();

		String line;

		// readLine drops the breaks; for JSON text that changes no value.
		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}

		reader.close();

		JSONParser.parsePurchaseOptionsRequest(builder.toString());
	}

}
