/*
 * Sends a promotion code together with the offer it should apply to, and passes the answer to
 * JSONParser.parsePromoCodeRequest. RegisterRequest and StatusRequest use the same endpoint, and
 * here the body is built from the offer and the code by buildValidatePromotionCodeObject.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.parser.JSONParser;
import com.pelratro.mmc.persistence.model.Offer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Checks a promotion code against an offer.
 */
public class ValidatePromotionCodeRequest extends JSONRequest {

	public ValidatePromotionCodeRequest(Offer offer, String promotionCode) {
		super();
		setUrl("https://www.media-backend.example/TMusic/userJson");
		setDataToSend(JSONBuilder.buildValidatePromotionCodeObject(offer, promotionCode));
	}

	@Override
	protected void readResponse(InputStream inputStream) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		StringBuilder builder = new StringBuilder();

		String line;

		// Reads until the end of the stream and drops the line breaks.
		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}

		reader.close();

		JSONParser.parsePromoCodeRequest(builder.toString());
	}

}
