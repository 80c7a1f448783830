/*
 * Asks the server for albums similar to a given album. The constructor builds the request body
 * from that album, and readResponse buffers the whole answer into one string for
 * JSONParser.parseSimilarAlbumsRequest.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.parser.JSONParser;
import com.pelratro.mmc.persistence.model.Album;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Fetches the albums similar to an album.
 */
public class SimilarAlbumsRequest extends JSONRequest {

	public SimilarAlbumsRequest(Album album) {
		super();
		setUrl("https://www.media-backend.example/TMusic/rest/album/similarAlbums");
		setDataToSend(JSONBuilder.buildSimilarAlbumsObject(album));
	}

	@Override
	protected void readResponse(InputStream inputStream) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		StringBuilder builder = new StringBuilder();

		String line;

		// Lines are appended without separators, so the parser sees one unbroken string.
		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}

		reader.close();

		JSONParser.parseSimilarAlbumsRequest(builder.toString());
	}

}
