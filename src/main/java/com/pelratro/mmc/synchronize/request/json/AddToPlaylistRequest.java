/*
 * Posts a JSONBuilder body made from a playlist and list items, and reads no answer itself.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Playlist;

import java.util.List;

/**
 * Adds tracks to the end of a playlist on the server. Only a failed request is an error.
 */
public class AddToPlaylistRequest extends JSONRequest {

	public AddToPlaylistRequest(Playlist playlist, List<ListModel> list) {
		super();
		setUrl("https://www.media-backend.example/TMusic/rest/playlist/addToPlaylist");
		// Built once as a String, so later list edits are not sent.
		setDataToSend(JSONBuilder.buildAddToPlaylistObject(playlist, list));
	}

}
