/*
 * Posts the device id as JSON and passes the joined answer to
 * JSONParser.parseDeauthorizeDeviceRequest; the request keeps no result and sets no error of its
 * own.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.parser.JSONParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Removes a device from the user's account.
 */
public class DeauthorizeDeviceRequest extends JSONRequest {

	public DeauthorizeDeviceRequest(String deviceId) {
		super();
		setUrl("https://www.media-backend.example/TMusic/rest/device/deauthorizeDevice");
		// The id goes only into the body; no arguments are added to the URL.
		setDataToSend(JSONBuilder.buildDeauthorizeDeviceObject(deviceId));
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

		// Runs only for a 2xx answer; an error status never reaches the parser.
		JSONParser.parseDeauthorizeDeviceRequest(builder.toString());
	}

}
