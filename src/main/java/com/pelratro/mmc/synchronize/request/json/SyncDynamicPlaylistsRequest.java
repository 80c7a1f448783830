/*
 * Fetches the dynamic playlists. The constructor sets only the endpoint, and readResponse joins
 * the reply into one string for JSONParser.parseDynamicPlaylistsRequest.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Fetches the dynamic playlists (most played, recently added, recently purchased).
 */
public class SyncDynamicPlaylistsRequest extends JSONRequest {

	/**
	 * Takes no arguments and, unlike the other requests here, never calls setDataToSend.
	 */
	public SyncDynamicPlaylistsRequest() {
		super();
		setUrl("https://www.media-backend.example/TMusic/rest/sync/dynamicPlaylists");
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

		JSONParser.parseDynamicPlaylistsRequest(builder.toString());
	}

}
