/*
 * Posts the play counts of a list of media to the server and passes the server's reply to
 * JSONParser. The constructor fixes the endpoint and builds the JSON body once; readResponse reads
 * the reply into a single string.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.parser.JSONParser;
import com.pelratro.mmc.persistence.model.ListModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Sends the play counts of the given media.
 */
public class PlaysRequest extends JSONRequest {

	public PlaysRequest(List<ListModel> media) {
		super();
		setUrl("https://www.media-backend.example/TMusic/rest/userContent/plays");
		setDataToSend(JSONBuilder.buildPlaysObject(media));
	}

	@Override
	protected void readResponse(InputStream inputStream) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		StringBuilder builder = new StringBuilder();

		String line;

		// Reads to the end of the stream. readLine strips line breaks, so the parser gets the
		// reply as one line, which does not matter for JSON.
		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}

		reader.close();

		JSONParser.parsePlaysRequest(builder.toString());
	}

}
