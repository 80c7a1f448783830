/*
 * Reports the device's status and the number of tracks found. It sets only the endpoint and the
 * body and does not override readResponse, so any reply is left to the base class.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONBuilder;

/**
 * Tells the server the device's service status and the tracks found. The answer is not read.
 */
public class StatusRequest extends JSONRequest {

	public StatusRequest(Status status, int tracksFound) {
		super();
		setUrl("https://www.media-backend.example/TMusic/userJson");
		setDataToSend(JSONBuilder.buildStatusObject(status, tracksFound));
	}

	public static enum Status {
		ACTIVE;
	}

}
