/*
 * Downloads an album or artist cover of a given size over GET and writes it to the local cover
 * file for that model and size. The body is copied in chunks while shouldStop is checked between
 * steps, and a stop during copying, an error code or an exception deletes the cover file. When a
 * handler is set, the finished file is decoded to a Bitmap and posted to it as the message object.
 * Two requests are equal when their model id, width and height match.
 */
package com.pelratro.mmc.synchronize.request;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.filesystem.FileUtils;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.persistence.model.Model;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CoverRequest extends CommonRequest {

	private Model model;
	private int width;
	private int height;
	/**
	 * Optional receiver of the decoded Bitmap after a successful download; when null, the file is
	 * only written.
	 */
	private Handler handler;

	public CoverRequest(Model model, int width, int height, Type type) {
		super();
		this.model = model;
		this.height = height;
		this.width = width;
		setPost(false);
		User user =  MyMusicCloud.getInstance().getLoggedUser();
		if(type == Type.ALBUM) {
			Album album = (Album) model;
			// The path holds the model id, then height_width_userId.png, plus a cacheToken query
			// only when the cover change count is non-zero. For example, id 42, height 200, width
			// 100, user 7 and count 3 give /42/200_100_7.png?cacheToken=3, so each cover change
			// yields a new URL.
			setUrl("https://covers.media-cdn.example/mediaCovers/AlbumCover".concat("/").concat(model.getId()).concat("/").concat(String.valueOf(height)).concat("_").concat(String.valueOf(width)).concat("_").concat(user.getId()).concat(".png").concat(album.getCoverChangeCount()!=0?"?cacheToken=".concat(String.valueOf(album.getCoverChangeCount())):""));
		} else if(type == Type.ARTIST) {
			Artist artist = (Artist) model;
			setUrl("https://covers.media-cdn.example/mediaCovers/ArtistCover".concat("/").concat(model.getId()).concat("/").concat(String.valueOf(height)).concat("_").concat(String.valueOf(width)).concat("_").concat(user.getId()).concat(".png").concat(artist.getCoverChangeCount()!=0?"?cacheToken=".concat(String.valueOf(artist.getCoverChangeCount())):""));
		}
		setPriority(1);
	}

	@Override
	protected void readResponse(InputStream inputStream) throws IOException {

		if(!shouldStop()) {

			String fileUri = FileUtils.getCoverUri(model, width, height);

			if(!shouldStop()) {

				FileOutputStream fos = new FileOutputStream(new File(fileUri));

				byte[] buffer = new byte[10240];

				if(!shouldStop()) {

					try {

						int r = inputStream.read(buffer, 0, buffer.length);

						while (r != -1) {

							// Stopping mid-copy deletes the partly written file, so a truncated
							// image is not left at the cover path.
							if(shouldStop()) {

								FileUtils.deleteFile(fileUri);

								fos.close();
								return;

							} else {
								fos.write(buffer, 0, r);

								r = inputStream.read(buffer, 0, buffer.length);
							}

						}

						fos.flush();

					} finally {

						fos.close();
					}

					// A fully written file stays in place even if the request is stopped now; only
					// the Bitmap delivery is skipped.
					if(!shouldStop()){

						if(handler != null) {

							// Reads back the file just written rather than the stream, decoding it
							// at the requested width and height.
							Bitmap bitmap = Utils.decodeFile(FileUtils.getCoverUri(model, width, height), width, height);

							Message msg = handler.obtainMessage();

							msg.obj = bitmap;

							if(!shouldStop()) {

								handler.sendMessage(msg);

							}

						}

					}

				} else {

					FileUtils.deleteFile(fileUri);

					fos.close();
					return;

				}

			}

		}

	}

	/**
	 * Deletes any cover file for this size first. 500 and 503 are then marked failed with no
	 * retries and, unlike CommonRequest, with no toast and no sync status change.
	 */
	@Override
	protected void handleErrorResponseCode(int responseCode) {

		FileUtils.deleteFile(FileUtils.getCoverUri(model, width, height));

		if(responseCode != 500 && responseCode != 503) {
			super.handleErrorResponseCode(responseCode);
		} else {
			setError(true);
			setRetryCount(0);
		}

	}

	@Override
	protected void handleException(Exception exception) {

		FileUtils.deleteFile(FileUtils.getCoverUri(model, width, height));

		super.handleException(exception);

	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public int getW() {
		return width;
	}

	public void setW(int width) {
		this.width = width;
	}

	public int getH() {
		return height;
	}

	public void setH(int height) {
		this.height = height;
	}
	
	@Override
	public String toString() {
		return "CoverRequest[".concat(getUrl()).concat("]");
	}
	
	/**
	 * Requests for the same model id and size compare equal whatever their URL, cover type or
	 * handler.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CoverRequest other = (CoverRequest) obj;
		if (!this.model.getId().equals(other.model.getId()))
			return false;
		if (getW() != other.getW())
			return false;
		if (getH() != other.getH())
			return false;
		return true;
	}
	
	public static enum Type {
		ALBUM,
		ARTIST;
	}

}
