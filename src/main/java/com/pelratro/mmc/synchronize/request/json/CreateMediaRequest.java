/*
 * Posts an audio item as JSON to create a user media entry from the catalog and keeps the parsed
 * response. mergeObjects reads that response after the request has run. On SUCCESS it builds a new
 * Audio from the first purchased entry, taking id, name, length and sequence from the server and
 * path, MD5, plays, offset and timestamps from the local track. It also saves a new album and
 * artist.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateMediaRequest extends JSONRequest {

	private Audio audio;
	private JSONObject object;

	public CreateMediaRequest(Audio audio) {
		super();
		this.audio = audio;
		setUrl("https://www.media-backend.example/TMusic/rest/userContent/createUserMediaFromCatalog");
		setDataToSend(JSONBuilder.buildAudioObject(audio));
	}

	/**
	 * Joins all lines without separators and parses the result. Invalid JSON leaves object null,
	 * which mergeObjects then treats as failure.
	 */
	@Override
	protected void readResponse(InputStream inputStream) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		StringBuilder builder = new StringBuilder();

		String line;

		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}

		reader.close();

		try {

			this.object = new JSONObject(builder.toString());

		} catch (JSONException e) { }

	}

	@Override
	protected void handleErrorResponseCode(int responseCode) { }

	/**
	 * Returns null when there is no parsed object, no purchaseResponseStatus, FAIL, any status
	 * other than SUCCESS, or a missing or mistyped field.
	 */
	public Audio mergeObjects() {

		if(this.object != null){

			if(!this.object.isNull("purchaseResponseStatus")){

				try{

					String status = this.object.getString("purchaseResponseStatus");

					if(status.equals("FAIL")) {
						return null;
					} else if(status.equals("SUCCESS")) {

						// Only the first entry of purchasedContent is used.
						JSONObject content = this.object.getJSONArray("purchasedContent").getJSONObject(0);

						Audio audio = new Audio();

						audio.setDownloadable(content.getBoolean("downloadable"));
						audio.setDownloaded(true);
						audio.setIdentified(this.audio.isIdentified());
						audio.setUploaded(true);

						audio.setMd5(this.audio.getMd5());
						audio.setOffset(this.audio.getOffset());
						audio.setPath(this.audio.getPath());
						audio.setPlays(this.audio.getPlays());
						audio.setThirdPartyId(this.audio.getThirdPartyId());
						audio.setReleaseYear(this.audio.getReleaseYear());
						audio.setTimestamp(this.audio.getTimestamp());

						audio.setId(String.valueOf(content.getInt("id")));
						audio.setDuration(content.getInt("length"));
						audio.setDurationTime(Utils.secondsAsTime(this.audio.getDuration()));
						audio.setName(content.getString("name"));
						audio.setSequence(content.getInt("sequenceInAlbum"));

						Album album = new Album();
						album.setId(content.getString("albumId"));
						album.setName(content.getString("albumName"));

						Artist artist = new Artist();
						artist.setId(content.getString("artistId"));
						artist.setName(content.getString("artistName"));

						album.setArtistName(artist.getName());

						artist.addAlbum(album);

						audio.setAlbum(album);
						audio.setArtist(artist);

						// The album and artist are saved here, but the returned Audio is not.
						GenericDAO.getInstance().save(album);
						GenericDAO.getInstance().save(artist);

						return audio;
					}

				} catch(JSONException e) {
					return null;
				}
			}
		}

		return null;
	}

}
