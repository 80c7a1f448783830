/*
 * Posts a login body built from a User and passes the joined answer to
 * JSONParser.parseLoginRequest, keeping no result on the request.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.parser.JSONParser;
import com.pelratro.mmc.persistence.model.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Logs the user in, with e-mail and password or a Google or Facebook token. The session cookie of
 * the answer is kept by NetworkManager before the answer is parsed.
 */
public class LoginRequest extends JSONRequest {

	public LoginRequest(User user) {
		super();
		// Same URL as the user details request; the body alone differs.
		setUrl("https://www.media-backend.example/TMusic/userJson");
		// The user's fields are read once here, so the body is fixed before the request runs.
		setDataToSend(JSONBuilder.buildLoginObject(user));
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

		JSONParser.parseLoginRequest(builder.toString());
	}

}
