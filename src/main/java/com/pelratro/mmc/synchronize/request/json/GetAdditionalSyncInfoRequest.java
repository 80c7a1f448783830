/*
 * Posts a JSONBuilder body built with no arguments and passes the joined answer to
 * JSONParser.parseAdditionalSyncInfoRequest; nothing is stored on the request.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.parser.JSONParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Asks whether the user has content in the cloud and whether a TV was activated.
 */
public class GetAdditionalSyncInfoRequest extends JSONRequest {

	public GetAdditionalSyncInfoRequest() {
		super();
		setUrl("https://www.media-backend.example/TMusic/rest/sync/additionalSyncInfo");
		setDataToSend(JSONBuilder.buildGetAdditionalSyncInfoRequest());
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

		// Only a 2xx answer gets here; other codes go to handleErrorResponseCode and are retried
		// while retries remain.
		JSONParser.parseAdditionalSyncInfoRequest(builder.toString());
	}

}
