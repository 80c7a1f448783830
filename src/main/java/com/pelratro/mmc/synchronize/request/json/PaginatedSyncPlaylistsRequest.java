/*
 * Posts the last sync date, a paging date and the paging input as one JSON body, then stores the
 * parser's result through setPageResult for the caller to read.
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
 * Fetches one page of the playlist changes since the last sync date.
 */
public class PaginatedSyncPlaylistsRequest extends JSONRequest {

	public PaginatedSyncPlaylistsRequest(Long lastSyncDate, Long pagingDate, EntityPagingIn paging) {
		super();
		setUrl("https://www.media-backend.example/TMusic/rest/sync/paginatedSyncPlaylists");
		// The Long parameters are boxed, so null can be passed and reaches JSONBuilder as it is.
		setDataToSend(JSONBuilder.buildPaginatedSyncPlaylistsRequest(lastSyncDate, pagingDate, paging));
	}

	@Override
	protected void readResponse(InputStream inputStream) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		StringBuilder builder = new StringBuilder();

		String line;

		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}

		// The whole page is buffered as one string before it is parsed.
		reader.close();

		// The page result stays null when the page was not applied, which ends the caller's loop.
		setPageResult(JSONParser.parsePaginatedPlaylistsRequest(builder.toString()));
	}

}
