/*
 * Asks for the art that changed since a given sync time. The constructor passes lastSyncDate to
 * JSONBuilder.buildArtObject to build the body, and readResponse passes the whole reply to
 * JSONParser.parseSyncUserArt.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.parser.JSONParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Fetches the artists and albums whose art changed since the last sync date.
 */
public class SyncUserArt extends JSONRequest {

	/**
	 * lastSyncDate is a boxed Long that goes to JSONBuilder without a check, so a null reaches
	 * buildArtObject unchanged.
	 */
	public SyncUserArt(Long lastSyncDate) {
		super();
		setUrl("https://www.media-backend.example/TMusic/rest/sync/userArt");
		setDataToSend(JSONBuilder.buildArtObject(lastSyncDate));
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

		JSONParser.parseSyncUserArt(builder.toString());
	}

}
