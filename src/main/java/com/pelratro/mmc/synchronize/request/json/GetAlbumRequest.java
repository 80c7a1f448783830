/*
 * Posts a store-album body built from the GET_ALBUM constant and an album id, then passes the
 * joined answer to JSONParser.parseAlbumRequest.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.parser.JSONParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Fetches a catalog album by id. The parser makes it the current album element.
 */
public class GetAlbumRequest extends JSONRequest {

	public GetAlbumRequest(String albumId) {
		super();
		setUrl("https://www.media-backend.example/TMusic/rest/catalog/album");
		setDataToSend(JSONBuilder.buildStoreAlbumObject(JSONBuilder.GET_ALBUM, albumId));
	}

	@Override
	protected void readResponse(InputStream inputStream) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		StringBuilder builder = new StringBuilder();

		String line;

		// The answer is read to the end before parsing, so the parser always gets the whole text
		// at once.
		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}

		reader.close();

		// This class never sets error, so a parse that yields nothing still counts as success.
		JSONParser.parseAlbumRequest(builder.toString());
	}

}
