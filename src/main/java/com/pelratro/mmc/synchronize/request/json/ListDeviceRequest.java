/*
 * Sets only the URL, sending no data of its own, and hands the joined answer to
 * JSONParser.parseDeviceRequest; nothing is kept on the request.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Lists the user's devices.
 */
public class ListDeviceRequest extends JSONRequest {

	public ListDeviceRequest() {
		super();
		setUrl("https://www.media-backend.example/TMusic/rest/device/listDevices");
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

		// Reached only for 2xx answers; other codes never reach this parser.
		JSONParser.parseDeviceRequest(builder.toString());
	}

}
