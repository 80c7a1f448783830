/*
 * Uploads one local audio file to the server as a multipart POST and turns the server's JSON reply
 * into a new Audio record. The constructor builds the URL from the file name and the track's
 * non-blank tags. buildRequestBody then streams the file, and readResponse keeps the parsed reply
 * in object. mergeObjects reads only that stored reply, so it returns null unless it is called
 * after a reply that parsed as JSON. On success it also saves the reply's album and artist through
 * GenericDAO.
 */
package com.pelratro.mmc.synchronize.request.json;

import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.synchronize.request.ConnectionRequest;
import com.pelratro.mmc.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadRequest extends JSONRequest {

    private Audio audio;

    private JSONObject object;

    public static final String BOUNDARY = "----TBackpack3ziSBYNq0CVMpGBW";

    /**
     * Keeps the source Audio because buildRequestBody and mergeObjects both read it later. If
     * UTF-8 encoding throws, the URL and content type are never set.
     */
    public UploadRequest(Audio audio) {
        super();
        try {
            this.audio = audio;
            File f = new File(audio.getPath());
            setPost(true);
            // The file name comes first as fileName, and each extra parameter from
            // buildAdditionalParameters starts with '&' so it follows on directly. For example,
            // "My Song.mp3" is encoded as My+Song.mp3.
            setUrl("https://www.upload.example/TMusic/controllers/DesktopUploadMedia".concat("?").concat("fileName").concat("=").concat(URLEncoder.encode(f.getName(), "UTF-8")).concat(buildAdditionalParameters(audio)));
            setContentType(ConnectionRequest.ContentType.MULTIPART_FORM_DATA);
        } catch (UnsupportedEncodingException e) {
            // Never should happen!
        }
    }

    @Override
    protected void readResponse(InputStream is) throws IOException {
        // Reads the whole reply into memory in 2048-byte chunks before decoding it as UTF-8. A
        // reply that is not valid JSON is ignored and leaves object unchanged.
        byte[] buffer = new byte[2048];
        int length = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while ((length = is.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
            baos.flush();
        }
        String json = new String(baos.toByteArray(), "UTF-8");
        try {
            this.object = new JSONObject(json);
        } catch (JSONException e) {
        }
    }

    @Override
    protected void handleErrorResponseCode(int responseCode) {
        // Does nothing
    }

    @Override
    protected void buildRequestBody(OutputStream os) throws IOException {
        // When the request has been told to stop, nothing is written, so the body is empty.
        if (!shouldStop()) {
            StringBuffer sb = new StringBuffer();
            // Opens the single form part with "--" and the boundary. The closing delimiter written
            // after the file adds a trailing "--" to the same boundary.
            sb.append("--").append(BOUNDARY).append("\r\n");
            File file = new File(audio.getPath());
            FileInputStream fis = new FileInputStream(file);
            try {
                // The part is always labelled audio/mpeg, whatever the file's real format. These
                // header bytes use the platform default charset.
                sb.append("Content-Disposition: form-data; name=\"").append("file").append("\"; filename=\"").append(file.getName()).append("\"\r\n").append("Content-Type: ").append("audio/mpeg").append("\r\n\r\n");
                os.write(sb.toString().getBytes());
                // Copies the file in 10240-byte chunks, so the file is never held in memory whole.
                byte[] buffer = new byte[10240];
                int length = 0;
                while ((length = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                os.write("\r\n--".concat(BOUNDARY).concat("--\r\n").getBytes());
            } finally {
                // Runs in finally, so the file is closed even if writing to the connection throws.
                fis.close();
            }
        }
    }

    @Override
    public boolean isError() {
        return error;
    }

    /**
     * Returns null when there is no parsed reply, when the status is missing, "FAIL" or any other
     * value than "SUCCESS", or when any expected key is absent or of the wrong type
     * (JSONException). Only the first entry of purchasedContent is used.
     */
    public Audio mergeObjects() {
        Audio audio = null;
        if (object != null && !object.isNull("purchaseResponseStatus")) {
            try {
                String status = object.getString("purchaseResponseStatus");
                if (status.equals("FAIL")) {
                    audio = null;
                } else if (status.equals("SUCCESS")) {
                    JSONArray array = object.getJSONArray("purchasedContent");
                    JSONObject json = array.getJSONObject(0);
                    audio = new Audio();
                    audio.setDownloadable(true);
                    audio.setDownloaded(true);
                    audio.setIdentified(true);
                    // Local-only fields such as md5, offset, path, plays and timestamp are copied
                    // from the uploaded Audio. Identity and metadata come from the reply.
                    audio.setMd5(this.audio.getMd5());
                    audio.setOffset(this.audio.getOffset());
                    audio.setPath(this.audio.getPath());
                    audio.setPlays(this.audio.getPlays());
                    audio.setThirdPartyId(this.audio.getThirdPartyId());
                    audio.setReleaseYear(this.audio.getReleaseYear());
                    audio.setTimestamp(this.audio.getTimestamp());
                    // The reply's numeric id is stored as a string. Its length in seconds also
                    // feeds the formatted duration on the next line.
                    audio.setId(String.valueOf(json.getInt("id")));
                    audio.setDuration(json.getInt("length"));
                    audio.setDurationTime(Utils.secondsAsTime(audio.getDuration()));
                    audio.setName(json.getString("name"));
                    audio.setSequence(json.getInt("sequenceInAlbum"));
                    audio.setAlbum(new Album());
                    audio.getAlbum().setId(json.getString("albumId"));
                    audio.getAlbum().setName(json.getString("albumName"));
                    audio.setArtist(new Artist());
                    audio.getArtist().setId(json.getString("artistId"));
                    audio.getArtist().setName(json.getString("artistName"));
                    // The album gets its artist name before it is saved, so the stored album
                    // carries it.
                    audio.getAlbum().setArtistName(audio.getArtist().getName());
                    // We have an ID and name for both artist and album, we can save them!
                    GenericDAO.getInstance().save(audio.getAlbum());
                    // The album is saved first, then attached to the artist, and then the artist
                    // is saved with it.
                    audio.getArtist().addAlbum(audio.getAlbum());
                    GenericDAO.getInstance().save(audio.getArtist());
                }
            } catch (JSONException e) {
                audio = null;
            }
        }
        return audio;
    }

    /**
     * Appends "&key=value" for each non-blank field, with string values URL-encoded, and returns
     * an empty string when there are none. For example, artist "AC/DC" with sequence 3 gives
     * "&artistName=AC%2FDC&trackNumber=3". trackNumber is added only when it is nonzero.
     */
    private String buildAdditionalParameters(Audio audio) {
        StringBuilder sb = new StringBuilder();
        try {
            if ((audio.getArtist() != null) && (audio.getArtist().getName() != null) && !audio.getArtist().getName().trim().equals("")) {
                sb.append("&artistName=" + URLEncoder.encode(audio.getArtist().getName(), "UTF-8"));
            }
            if ((audio.getAlbumArtist() != null) && !audio.getAlbumArtist().trim().equals("")) {
                sb.append("&albumArtistName=" + URLEncoder.encode(audio.getAlbumArtist(), "UTF-8"));
            }
            if ((audio.getAlbum() != null) && (audio.getAlbum().getName() != null) && !audio.getAlbum().getName().trim().equals("")) {
                sb.append("&albumName=" + URLEncoder.encode(audio.getAlbum().getName(), "UTF-8"));
            }
            if ((audio.getName() != null) && !audio.getName().trim().equals("")) {
                sb.append("&trackName=" + URLEncoder.encode(audio.getName(), "UTF-8"));
            }
            if ((audio.getGenre() != null) && !audio.getGenre().trim().equals("")) {
                sb.append("&genreName=" + URLEncoder.encode(audio.getGenre(), "UTF-8"));
            }
            if (audio.getSequence() != 0) {
                sb.append("&trackNumber=" + audio.getSequence());
            }
            if ((audio.getReleaseYear() != null) && !audio.getReleaseYear().trim().equals("")) {
                sb.append("&releaseYear=" + URLEncoder.encode(audio.getReleaseYear(), "UTF-8"));
            }
            if ((audio.getThirdPartyId() != null) && !audio.getThirdPartyId().trim().equals("")) {
                sb.append("&fingerprintId=" + URLEncoder.encode(audio.getThirdPartyId(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Never should happen!
        }
        return sb.toString();
    }

}
