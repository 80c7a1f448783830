/*
 * Builds the JSON strings sent to the cast receiver. Each has a type field holding a Method value
 * and a message object carrying that method's arguments. Every builder returns null if building
 * throws JSONException, so callers get either a whole message or none.
 */
package com.pelratro.mmc.chromecast;

import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.synchronize.NetworkManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageBuilder {

    /**
     * Describes an audio for the receiver to load: its name, artist id and name, album name and a
     * play URL. The audio, its artist and its album must all be non-null, or this throws a
     * NullPointerException that is not caught here.
     */
    public static String buildLoadedUserMediaMessage(Audio audio) {
        String message = null;

        try {
            JSONObject json = new JSONObject();
            json.put("type", Method.LOADED_USER_MEDIA.getValue());
            Artist artist = audio.getArtist();

            JSONObject mediaObject = new JSONObject();
            mediaObject.put("name", audio.getName());
            mediaObject.put("artistId", artist.getId());
            mediaObject.put("artistName", artist.getName());
            mediaObject.put("albumName", audio.getAlbum().getName());
            // The play URL targets the service's download redirect endpoint, with the audio id as
            // a path segment and NetworkManager's current session id appended as the jsessionId
            // query parameter.
            String url = "https://www.musicservice.example/TMusic/rest/downloadController/redirectToCdnDownload"
                    .concat("/")
                    .concat(audio.getId())
                    .concat("/?")
                    .concat("jsessionId")
                    .concat("=")
                    .concat(NetworkManager.getInstance().getJSessionId());
            mediaObject.put("playUrl", url);

            json.put("message", mediaObject);
            message = json.toString();
        } catch (JSONException e) {

        }

        return message;
    }

    /**
     * Asks the receiver to move playback to the given position, which is sent as is.
     */
    public static String buildSeekMessage(int position) {
        String message = null;

        try {
            JSONObject json = new JSONObject();
            json.put("type", Method.SEEK.getValue());

            JSONObject messageObj = new JSONObject();
            messageObj.put("position", position);

            json.put("message", messageObj);
            message = json.toString();
        } catch (JSONException e) {

        }

        return message;
    }

    /**
     * For methods that take no arguments, such as PAUSE or RESUME; the message object is sent
     * empty rather than left out.
     */
    public static String buildCustomMessage(Method method) {
        String message = null;

        try {
            JSONObject json = new JSONObject();
            json.put("type", method.getValue());

            JSONObject messageObj = new JSONObject();

            json.put("message", messageObj);
            message = json.toString();
        } catch (JSONException e) {

        }

        return message;
    }

    /**
     * The lyrics text goes under the lyrics key.
     */
    public static String buildLyricMessage(String lyric) {
        String message = null;

        try {
            JSONObject json = new JSONObject();
            json.put("type", Method.SHOW_LYRICS.getValue());

            JSONObject messageObj = new JSONObject();
            messageObj.put("lyrics", lyric);

            json.put("message", messageObj);
            message = json.toString();
        } catch (JSONException e) {

        }

        return message;
    }

    /**
     * The scroll offset goes under scrollTopPercentage as a percentage.
     */
    public static String buildLyricScrollMessage(int percentage) {
        String message = null;

        try {
            JSONObject json = new JSONObject();
            json.put("type", Method.LYRICS_SCROLL_CHANGED.getValue());

            JSONObject messageObj = new JSONObject();
            messageObj.put("scrollTopPercentage", percentage);

            json.put("message", messageObj);
            message = json.toString();
        } catch (JSONException e) {

        }

        return message;
    }
}
