/*
 * Posts a track id, a mode string and a result cap, then judges success not from the answer
 * directly but from the sync status the parser leaves on the app instance.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.parser.JSONParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Asks for a smart playlist built around a track. Any status but SUCCESS is an error.
 */
public class CreateSmartPlaylistRequest extends JSONRequest {

	public CreateSmartPlaylistRequest(String id, String uniqueMode, int maxResults) {
		super();
		setUrl("https://www.media-backend.example/TMusic/rest/playlist/smartPlaylist");
		setDataToSend(JSONBuilder.buildSmartPlaylistObject(id, uniqueMode, maxResults));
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

		// The parser records the outcome in the app sync status, which is read back here.
		JSONParser.parseSmartPlaylistRequest(builder.toString());

		// Calling SUCCESS.equals keeps a null status from throwing and counts it as an error; like
		// any error set on a 2xx answer, it is not retried.
		if(!JSONParser.SUCCESS.equals(MyMusicCloud.getInstance().getSyncStatus())) {

			error = true;
		}
	}

}
