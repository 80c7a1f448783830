/*
 * Sends a GET with no arguments and, by the trial flag chosen at construction, either keeps one
 * offer for getOffer or leaves the parser to apply the full offer list.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONParser;
import com.pelratro.mmc.persistence.model.Offer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Asks for the offers available to the logged user (the session identifies the user; no body).
 * The answer is {"responseStatus","responseText","availableOffersResp":{"offers":[...]}}.
 */
public class GetAvailableOffersRequest extends JSONRequest {

	private boolean trial;

	private Offer offer;

	/**
	 * Without trial, the first unlimited offer of the answer becomes the app's unlimited offer.
	 * With trial, the first unlimited offer that allows a trial is kept here, read with getOffer().
	 */
	public GetAvailableOffersRequest(boolean trial) {
		super();
		this.trial = trial;
		setUrl("https://www.media-backend.example/TMusic/rest/user/availableOffers");
		// A GET skips buildRequestBody, and with no arguments getAddress changes the URL only
		// through the mmc.server property.
		setPost(false);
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

		// The flag picks one of two parsers over the same text; only the trial branch keeps a
		// value here.
		if (trial) {
			// A null from the parser leaves offer null without setting error.
			offer = JSONParser.parseUnlimitedOfferByGeoIP(builder.toString());
		} else {
			JSONParser.parseAvailableOffersRequest(builder.toString());
		}
	}

	/**
	 * The trial offer, or null when none was found or the request was not a trial one.
	 */
	public Offer getOffer() {
		return offer;
	}

}
