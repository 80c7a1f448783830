/*
 * Posts a catalog query built from a method name, a page and extra parameters. The response is
 * parsed into StoreElement items that getElements returns. The first extra parameter is also kept
 * as an id for the parser.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.parser.JSONParser;
import com.pelratro.mmc.view.adapter.StoreElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class StoreRequest extends JSONRequest {

	private List<StoreElement> elements;
	private String method;
	private int page;
	private String id;

	public StoreRequest(String method, String url, int page, String... params) {
		super();
		this.method = method;
		this.page = page;
		// Only params[0] is kept as id, and with no params id stays null; JSONBuilder still
		// receives the whole array.
		if(params != null && params.length > 0) {
			id = params[0];
		}
		// A null url selects the default catalog endpoint.
		if(url != null) {
			setUrl(url);
		} else {
			setUrl("https://www.media-backend.example/TMusic/catalogJson");
		}
		setPost(true);
		setDataToSend(JSONBuilder.buildStoreObject(method, page, params));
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
		
		// getElements returns null until this has run.
		elements = JSONParser.parseStoreRequest(method, page, builder.toString(), id);
	}

	public List<StoreElement> getElements() {
		return elements;
	}

}
