/*
 * Posts the new name as JSON, then parses the answer into an id and name pair that getId and
 * getName read back.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.parser.JSONParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Creates an empty playlist. It is an error when the server gives back no playlist.
 */
public class CreateNewPlaylistRequest extends JSONRequest {

	// The id and name of the created playlist.
	private String[] values;

	public CreateNewPlaylistRequest(String name) {
		super();
		setUrl("https://www.media-backend.example/TMusic/userContentJson");
		setDataToSend(JSONBuilder.buildNewPlaylistObject(name));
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

		// A null result sets error, but the HTTP call succeeded, so performRequest does not retry;
		// callers see the failure through isError().
		values = JSONParser.parseNewPlaylistRequest(builder.toString());

		if(values == null) {

			error = true;
		}
	}

	public String getId() {
		// Null before a successful answer and whenever parsing gave nothing.
		return values != null ? values[0] : null;
	}

	public String getName() {
		return values != null ? values[1] : null;
	}

}
