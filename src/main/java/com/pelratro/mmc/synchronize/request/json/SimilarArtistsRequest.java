/*
 * Works like SimilarAlbumsRequest but is keyed by an Artist. The body comes from
 * JSONBuilder.buildSimilarArtistsObject, and the reply is read to the end of the stream, joined
 * into one string and passed to JSONParser.parseSimilarArtistsRequest.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.parser.JSONParser;
import com.pelratro.mmc.persistence.model.Artist;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Fetches the artists similar to an artist.
 */
public class SimilarArtistsRequest extends JSONRequest {

	public SimilarArtistsRequest(Artist artist) {
		super();
		setUrl("https://www.media-backend.example/TMusic/rest/artist/similarArtists");
		setDataToSend(JSONBuilder.buildSimilarArtistsObject(artist));
	}

	@Override
	protected void readResponse(InputStream inputStream) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		StringBuilder builder = new StringBuilder();

		String line;

		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}

		// An IOException from readLine propagates before parsing, so JSONParser never receives a
		// partial reply.
		reader.close();

		JSONParser.parseSimilarArtistsRequest(builder.toString());
	}

}
