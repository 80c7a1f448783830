/*
 * Posts a JSON body built from an artist and gives the full answer text to
 * JSONParser.parseConcertsRequest, keeping nothing on the request.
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
 * Fetches an artist's concerts.
 */
public class ConcertsRequest extends JSONRequest {

	public ConcertsRequest(Artist artist) {
		super();
		setUrl("https://www.media-backend.example/TMusic/rest/artist/concerts");
		setDataToSend(JSONBuilder.buildConcertsObject(artist));
	}

	@Override
	protected void readResponse(InputStream inputStream) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		StringBuilder builder = new StringBuilder();

		String line;

		// Appending each line without its break still yields the same JSON value, since breaks may
		// only sit between tokens.
		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}

		reader.close();

		JSONParser.parseConcertsRequest(builder.toString());
	}

}
