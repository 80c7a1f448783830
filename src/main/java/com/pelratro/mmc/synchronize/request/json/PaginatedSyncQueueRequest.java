/*
 * Posts the queue content strings, the position in the queue, both dates and the paging input as
 * one JSON body, then stores the parser's page result through setPageResult.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.parser.JSONParser;
import com.pelratro.mmc.parser.vo.EntityPagingIn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Sends the local play queue and gets back the server's, when that is newer.
 */
public class PaginatedSyncQueueRequest extends JSONRequest {

	public PaginatedSyncQueueRequest(Long lastSyncDate, Long pagingDate, List<String> queueContent, int queuePosition, EntityPagingIn paging) {
		super();
		setUrl("https://www.media-backend.example/TMusic/rest/sync/paginatedSyncQueue");
		// The queue list becomes the body String here, so later edits to it are not sent.
		setDataToSend(JSONBuilder.buildPaginatedSyncQueueRequest(lastSyncDate, pagingDate, queueContent, queuePosition, paging));
	}

	@Override
	protected void readResponse(InputStream inputStream) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		StringBuilder builder = new StringBuilder();

		String line;

		while ((line = reader.readLine()) != null) {
			// Line breaks dropped by readLine do not change the parsed JSON.
			builder.append(line);
		}

		reader.close();

		// The page result stays null when the page was not applied, which ends the caller's loop.
		setPageResult(JSONParser.parsePaginatedQueueRequest(builder.toString()));
	}

}
