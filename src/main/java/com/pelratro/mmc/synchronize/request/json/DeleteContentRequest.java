/*
 * Posts a JSON delete command for the given ids and content type, then sets the error flag from
 * the response. A playlist delete must be answered with a literal quoted true. Other types are
 * parsed by JSONParser, and the request fails unless the shared sync status is SUCCESS afterwards.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.parser.JSONParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class DeleteContentRequest extends JSONRequest {

	private ContentTypeToDelete content;

	public DeleteContentRequest(ContentTypeToDelete content, List<String> ids) {
		super();
		this.content = content;
		setUrl("https://www.media-backend.example/TMusic/userContentJson");
		setDataToSend(JSONBuilder.buildDeleteContentObject(content, ids));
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

		if(this.content == ContentTypeToDelete.PLAYLIST) {

			// The body must be exactly "true" including its quotes; anything else, even an
			// unquoted true, counts as an error.
			if(!builder.toString().equals("\"true\"")) {

				error = true;
			}

		} else {

			JSONParser.parseDeleteContentRequest(builder.toString());

			// The outcome comes from the app-wide sync status, read after the parse, rather than
			// from a return value.
			if(!MyMusicCloud.getInstance().getSyncStatus().equals("SUCCESS")) {

				error = true;
			}

		}

	}

	public static enum ContentTypeToDelete {
		TRACK,
		ALBUM,
		ARTIST,
		PLAYLIST;
	}

}
