/*
 * Posts a body built from an Audio track to the same user content URL as playlist creation, and
 * passes the joined answer to JSONParser.parseLyricsRequest.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.parser.JSONParser;
import com.pelratro.mmc.persistence.model.Audio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Fetches the lyrics of a track.
 */
public class LyricsRequest extends JSONRequest {

	public LyricsRequest(Audio audio) {
		super();
		setUrl("https://www.media-backend.example/TMusic/userContentJson");
		// The body is a String fixed here, so later changes to the track are not sent.
		setDataToSend(JSONBuilder.buildLyricsObject(audio));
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

		JSONParser.parseLyricsRequest(builder.toString());
	}

}
