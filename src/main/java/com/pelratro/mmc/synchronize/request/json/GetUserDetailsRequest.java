/*
 * Posts the storage-statistics body from JSONBuilder and gives the joined answer to
 * JSONParser.parseUserDetailsRequest; the session check happens there, not on this request.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.parser.JSONParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Fetches the user's account details and storage statistics. Also tells whether the session is
 * still valid.
 */
public class GetUserDetailsRequest extends JSONRequest {

	public GetUserDetailsRequest() {
		super();
		// Shares its URL with the login request; only the body differs.
		setUrl("https://www.media-backend.example/TMusic/userJson");
		setDataToSend(JSONBuilder.buildStorageStatisticsObject());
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

		JSONParser.parseUserDetailsRequest(builder.toString());
	}

}
