/*
 * Posts the last sync date, a paging date and the paging input for the library, then stores the
 * parser's page result through setPageResult.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.parser.JSONParser;
import com.pelratro.mmc.parser.vo.EntityPagingIn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Fetches one page of the library changes since the last sync date.
 */
public class PaginatedSyncRequest extends JSONRequest {

	public PaginatedSyncRequest(Long lastSyncDate, Long pagingDate, EntityPagingIn paging) {
		super();
		setUrl("https://www.media-backend.example/TMusic/rest/sync/paginatedSync");
		// Takes the same paging inputs as the playlist and queue requests; only the URL and the
		// builder method differ.
		setDataToSend(JSONBuilder.buildPaginatedSyncRequest(lastSyncDate, pagingDate, paging));
	}

	@Override
	protected void readResponse(InputStream inputStream) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		StringBuilder builder = new StringBuilder();

		String line;

		// An IOException while reading is caught by performRequest and counts as a failed attempt,
		// retried while retries remain.
		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}

		reader.close();

		// The page result stays null when the page was not applied, which ends the caller's loop.
		setPageResult(JSONParser.parsePaginatedSyncRequest(builder.toString()));
	}

}
