/*
 * Sends a user's details to create an account and passes the reply to
 * JSONParser.parseRegisterRequest. The constructor builds the body from the User it is given, and
 * readResponse joins the reply's lines into one string before parsing.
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
 * Registers a new account for the user.
 */
public class RegisterRequest extends JSONRequest {

	public RegisterRequest(User user) {
		super();
		setUrl("https://www.media-backend.example/TMusic/userJson");
		setDataToSend(JSONBuilder.buildRegisterObject(user));
	}

	@Override
	protected void readResponse(InputStream inputStream) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		StringBuilder builder = new StringBuilder();

		String line;

		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}

		// Closing the BufferedReader also closes the InputStreamReader and the stream it wraps.
		reader.close();

		JSONParser.parseRegisterRequest(builder.toString());
	}

}
