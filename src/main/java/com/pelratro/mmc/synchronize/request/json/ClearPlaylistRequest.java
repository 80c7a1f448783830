/*
 * Posts a JSON body naming one playlist and hands the joined answer to
 * JSONParser.parseClearPlaylistRequest; no result is kept on the request, and parsing runs only
 * for a 2xx answer.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.parser.JSONParser;
import com.pelratro.mmc.persistence.model.Playlist;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Removes every track of a playlist on the server.
 */
public class ClearPlaylistRequest extends JSONRequest {

	public ClearPlaylistRequest(Playlist playlist) {
		super();
		setUrl("https://www.media-backend.example/TMusic/rest/playlist/clearPlaylist");
		// The playlist is read once here, so the body reflects it as it was at construction.
		setDataToSend(JSONBuilder.buildClearPlaylistObject(playlist));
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

		JSONParser.parseClearPlaylistRequest(builder.toString());
	}

}
