package com.pelratro.mmc.parser;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.gear.EventType;
import com.pelratro.mmc.parser.vo.EntityPagingIn;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.AlbumFilter;
import com.pelratro.mmc.persistence.filter.ArtistFilter;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ID3;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Media;
import com.pelratro.mmc.persistence.model.Offer;
import com.pelratro.mmc.persistence.model.Playlist;
import com.pelratro.mmc.persistence.model.Queue;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.player.SongPlayer;
import com.pelratro.mmc.synchronize.request.json.DeleteContentRequest;
import com.pelratro.mmc.synchronize.request.json.StatusRequest;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.adapter.StoreElement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class JSONBuilder.
 */
public class JSONBuilder {

	/**
	 * Every value in this block is a wire name of a request key or server method, and the builders
	 * below send it verbatim. Changing a value changes the request format. Each builder catches
	 * JSONException and returns null, so callers must handle a null result.
	 */
	private static final String PAYMENT_METHOD_NONCE = "paymentMethodNonce";

	private static final String NAME = "name";
	
	private static final String GENRE_NAME = "genreName";
	
	private static final String PROMOTION_CODE = "promotionCode";
	
	private static final String FREE_CONTENT_ID = "freeContentId";
	
	private static final String FREE_CREDIT_TYPE = "freeCreditType";
	
	private static final String REFERRER = "referrer";
	
	private static final String REGISTERED_FROM = "registeredFrom";
	
	private static final String TRIAL_FLOW = "trialFlow";
	
	public static final String TRIAL_NAME = "trialName";
	
	private static final String DEVICE_ID = "deviceId";

	private static final String PASSWORD_CONFIRMATION = "passwordConfirmation";
	
	private static final String USE_SAVED_DETAILS = "useSavedDetails";
	
	public static final String USE_TRIAL = "useTrial";
	
	private static final String UPDATE_DEVICE_STATUS = "updateDeviceServiceStatus";

	/** The Constant ACCESS_TOKEN. */
	private static final String ACCESS_TOKEN = "accessToken";

	/** The Constant ALBUMS_BY_ARTIST. */
	public static final String ALBUMS_BY_ARTIST = "getArtistDetails";

	/** The Constant ALBUM_MEDIAS. */
	public static final String ALBUM_MEDIAS = "getAlbumMedias";

	/** The Constant ALBUM_ARTIST. */
	private static final String ALBUM_ARTIST = "albumArtist";

	/** The Constant ALBUM_GENRE. */
	private static final String ALBUM_GENRE = "albumGenre";

	/** The Constant ALBUM_ID. */
	private static final String ALBUM_ID = "albumId";

	private static final String ALBUM_IDS = "albumIds";
	
	/** The Constant ALBUM_NAME. */
	private static final String ALBUM_NAME = "albumName";

	/** The Constant ARTIST_ID. */
	private static final String ARTIST_ID = "artistId";

	private static final String ARTIST_IDS = "artistIds";
	
	/** The Constant ARTIST_NAME. */
	private static final String ARTIST_NAME = "artistName";

	/** The Constant CHECKSUM. */
	private static final String CHECKSUM = "checksum";

	/** The Constant CONCERT_COUNT. */
	private static final String CONCERT_COUNT = "concertCount";

	/** The Constant COUNTRY_ID. */
	private static final String COUNTRY_ID = "countryId";

	/** The Constant DESCENDING. */
	private static final String DESCENDING = "descending";

	/** The Constant DURATION. */
	private static final String DURATION = "duration";

	/** The Constant ERA. */
	private static final String ERA = "era";

	/** The Constant FINGERPRINT_ID. */
	private static final String FINGERPRINT_ID = "fingerprintId";

	/** The Constant FULL_NAME. */
	private static final String FULL_NAME = "fullName";

	private static final String SEARCH_TEXT = "searchText";

	/** The Constant GENRE. */
	private static final String GENRE = "genre";

	/** The Constant GRACENOTE. */
	private static final String GRACENOTE = "GRACENOTE";

	/** The Constant GRACENOTE_TRACK_INFO. */
	private static final String GRACENOTE_TRACK_INFO = "graceNoteTrackInfo";

	private static final String ID = "id";

	private static final String ID3_PROPERTIES = "id3Properties";

	/** The Constant LOGIN. */
	private static final String LOGIN = "loginMobile";

	/** The Constant LOGIN_FACEBOOK. */
	private static final String LOGIN_FACEBOOK = "loginThroughFacebookMobile";

	private static final String LOGIN_GOOGLE = "loginThroughGoogleMobile";
	
	/** The Constant MOOD. */
	private static final String MOOD = "mood";

	/** The Constant NUMBER_OF_TIMES_PLAYED. */
	private static final String NUMBER_OF_TIMES_PLAYED = "numberOfTimesPlayed";

	/** The Constant ORIGIN. */
	private static final String ORIGIN = "origin";

	/** The Constant PASSWORD. */
	private static final String PASSWORD = "password";

	/** The Constant PLAYS. */
	public static final String PLAYS = "playedUserMediaList";

	/** The Constant PROVIDER. */
	private static final String PROVIDER = "provider";

	/** The Constant QUEUE_POSITION. */
	private static final String QUEUE_POSITION = "queuePosition";

	/** The Constant REGISTER. */
	private static final String REGISTER = "registerWithErrorCodes";

	/** The Constant RELEASE_YEAR. */
	private static final String RELEASE_YEAR = "releaseYear";

	/** The Constant SCORE. */
	private static final String SCORE = "score";

	/** The Constant SEED. */
	private static final String SEED = "seed";

	/** The Constant SONG_NAME. */
	private static final String SONG_NAME = "songName";

	/** The Constant TEMPO. */
	private static final String TEMPO = "tempo";

	/** The Constant TOKEN. */
	private static final String TOKEN = "token";

	/** The Constant TRACK_ID. */
	private static final String TRACK_ID = "trackId";

	/** The Constant TRACK_NAME. */
	private static final String TRACK_NAME = "trackName";

	/** The Constant TRACK_NUMBER. */
	private static final String TRACK_NUMBER = "trackNumber";

	/** The Constant TRACK_UI. */
	private static final String TRACK_UI = "trackUI";

	/** The Constant USERNAME. */
	private static final String USERNAME = "username";

	/**
	 * The gear API level decides the shape of listing replies: level 1 sends a bare array, level 2
	 * wraps it with a total count.
	 */
	private static final int GEAR_API_LEVEL_1 = 1;

	private static final int GEAR_API_LEVEL_2 = 2;
	
	private static final String MEDIA_ID = "mediaId";

	private static final String USER_MEDIA_ID = "userMediaId";

	private static final String PLAYLIST_ID = "playlistId";

	private static final String LAST_SYNC_DATE = "lastSyncDate";

	public static final String CREATE_USER_PLAYLIST_FOR_WEB = "createUserPlaylistForWeb";

	private static final String MEDIA_IDS = "mediaIds";
	
	private static final String QUEUE_CONTENT = "queueContent";

	private static final String COUNT_TOTAL_RESULT = "countTotalResult";

	private static final String PAGING = "paging";

	private static final String PAGE_SIZE = "pageSize";

	private static final String PAGE_NUMBER = "pageNumber";

	private static final String USER_MEDIA_IDS = "userMediaIds";
	
	private static final String MAX_RESULTS = "maxResults";

	public static final String DELETE_USER_MEDIAS = "deleteUserMedias";
	
	public static final String DELETE_ALBUMS = "deleteAlbums";

	public static final String DELETE_ARTISTS = "deleteArtists";

	private static final String TRACKS_FOUND = "tracksFound";

	private static final String STATUS = "status";
	
	public static final String GET_USER_MEDIA_LYRICS = "getUserMediaLyrics";

	public static final String GET_SAMPLE_URL = "getSampleUrl";

	private static final String SAMPLE_TYPE = "sampleType";

	public static final String INVITE_FRIEND_KEY = "inviteFriendKey";
	
	public static final String DELETE_USER_PLAYLIST = "deleteUserPlaylist";
	
	public static final String GET_USER_STORAGE_STATISTICS = "getUserStorageStatistics";

	public static final String STORE_SEARCH_TRACKS = "mediaPaging";
	public static final String STORE_SEARCH_ALBUMS = "albumPaging";
	public static final String STORE_SEARCH_ARTISTS = "artistPaging";

	public static final String NEW_RELEASES_TRACKS = "getNewReleasedMedias";
	public static final String NEW_RELEASES_ALBUMS = "getNewReleasedAlbums";
	public static final String TOP_25_TRACKS = "getTop25Medias";
	public static final String TOP_25_ALBUMS = "getTop25Albums";

	private static final String PROVIDER_TYPE = "providerType";
	
	public static final String VERIFY_PROMOTION_CODE = "verifyPromotionCode";
	private static final String OFFER_ID = "offerId";
	
	public static final String GET_ALBUM = "getAlbumAndTracks";

	public static final String STORE_PAYMENT_DETAILS = "storePaymentDetails";

	private static final String TRANSACTION_ID = "transactionId";

	private static final String PURCHASE_TOKEN = "purchaseToken";

	private static final String SUBSCRIPTION_ID = "subscriptionId";

	private static final String ORIGIN_GOOGLE_PLAY = "GooglePlay";

	/**
	 * Builds the login json object.
	 * 
	 * @param user
	 *            the user
	 * @return the json object
	 */
	public static String buildLoginObject(User user) {
		JSONObject json;
		JSONObject method;
		String result = null;
		try {
			method = new JSONObject();
			json = new JSONObject();
			// A Google token takes precedence over a Facebook token, and an empty string counts as
			// no token. Password login sends only username, password and device id, with no
			// referrer, trial flag or invite key.
			if (user.getGoogleToken() != null && !user.getGoogleToken().equals("")) {
				json.put(TOKEN, user.getGoogleToken());
				json.put(DEVICE_ID, user.getDeviceId());
				json.put(REFERRER, ORIGIN_GOOGLE_PLAY);
				json.put(TRIAL_FLOW, user.isTrial());
				json.put(INVITE_FRIEND_KEY, MyMusicCloud.getInstance().getReferralKey());
				method.put(LOGIN_GOOGLE, json);
			} else if (user.getFacebookToken() != null && !user.getFacebookToken().equals("")) {
				json.put(ACCESS_TOKEN, user.getFacebookToken());
				json.put(DEVICE_ID, user.getDeviceId());
				// The same referrer constant is sent whichever social login path is taken.
				json.put(REFERRER, ORIGIN_GOOGLE_PLAY);
				json.put(TRIAL_FLOW, user.isTrial());
				json.put(INVITE_FRIEND_KEY, MyMusicCloud.getInstance().getReferralKey());
				method.put(LOGIN_FACEBOOK, json);
			} else {
				json.put(USERNAME, user.getUsername());
				json.put(PASSWORD, user.getPassword());
				json.put(DEVICE_ID, user.getDeviceId());
				method.put(LOGIN, json);
			}

			result = method.toString();
		} catch (JSONException e) {
			// impossible condition...
		}
		return result;
	}

	/**
	 * Builds the register json object.
	 * 
	 * @param user
	 *            the user
	 * @return the json object
	 */
	public static String buildRegisterObject(User user) {
		JSONObject json;
		JSONObject method;
		String result = null;
		try {
			method = new JSONObject();
			json = new JSONObject();
			json.put(USERNAME, user.getUsername());
			json.put(PASSWORD, user.getPassword());
			// The single password is sent as both the password and its confirmation.
			json.put(PASSWORD_CONFIRMATION, user.getPassword());
			// fullName is filled from the first name only.
			json.put(FULL_NAME, user.getFirstName());
			json.put(DEVICE_ID, user.getDeviceId());
			json.put(REFERRER, ORIGIN_GOOGLE_PLAY);
			// registeredFrom is a fixed numeric code sent with every registration.
			json.put(REGISTERED_FROM, 2);
			json.put(TRIAL_FLOW, user.isTrial());
			json.put(INVITE_FRIEND_KEY, MyMusicCloud.getInstance().getReferralKey());
			method.put(REGISTER, json);
			result = method.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * Builds the concert object.
	 * 
	 * @param artist
	 *            the artist
	 * @return the json object
	 */
	public static String buildConcertsObject(Artist artist) {
		JSONObject json;
		String result = null;
		try {
			json = new JSONObject();
			json.put(ARTIST_ID, artist.getId());
			// The concert count is fixed at 10 per request.
			json.put(CONCERT_COUNT, 10);
			result = json.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * Builds the clear playlist object.
	 * 
	 * @param playlist
	 *            the playlist
	 * @return the json object
	 */
	public static String buildClearPlaylistObject(Playlist playlist) {
		JSONObject json;
		String result = null;
		try {
			json = new JSONObject();
			json.put(PLAYLIST_ID, playlist.getId());
			result = json.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * Builds the similar artists object.
	 * 
	 * @param artist
	 *            the artist
	 * @return the json object
	 */
	public static String buildSimilarArtistsObject(Artist artist) {
		JSONObject json;
		String result = null;
		try {
			json = new JSONObject();
			json.put(SEED, artist.getId());
			// Similar-artist results are capped at 10.
			json.put(MAX_RESULTS, 10);
			result = json.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * Builds the similar albums object.
	 * 
	 * @param album
	 *            the album
	 * @return the json object
	 */
	public static String buildSimilarAlbumsObject(Album album) {
		JSONObject json;
		String result = null;
		try {
			json = new JSONObject();
			json.put(SEED, album.getId());
			// Similar-album results are capped at 10.
			json.put(MAX_RESULTS, 10);
			result = json.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * Builds the bio object.
	 * 
	 * @param artist
	 *            the artist
	 * @return the json object
	 */
	public static String buildBioObject(Artist artist) {
		JSONObject json;
		String result = null;
		try {
			json = new JSONObject();
			json.put(ARTIST_ID, artist.getId());
			result = json.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * Builds the art object.
	 * 
	 * @param lastSyncDate
	 *            the last sync date
	 * @return the json object
	 */
	public static String buildArtObject(Long lastSyncDate) {
		JSONObject json;
		String result = null;
		try {
			json = new JSONObject();
			// A null lastSyncDate removes the key, so the request is sent as an empty object.
			json.put(LAST_SYNC_DATE, lastSyncDate);
			result = json.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * Builds the smart playlist object.
	 * 
	 * @param id
	 *            the id
	 * @param uniqueMode
	 *            the uniqueMode
	 * @param maxResults
	 * @return the json object
	 */
	public static String buildSmartPlaylistObject(String id, String uniqueMode, int maxResults) {
		JSONObject json;
		String result = null;
		try {
			json = new JSONObject();
			json.put(ID, id);
			json.put(MAX_RESULTS, maxResults);
			json.put(UNIQUE_MODE, uniqueMode);
			result = json.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * Builds the deauthorize device object.
	 * 
	 * @param deviceId
	 *            the device id
	 * @return the json object
	 */
	public static String buildDeauthorizeDeviceObject(String deviceId) {
		JSONObject json;
		String result = null;
		try {
			json = new JSONObject();
			json.put(DEVICE_ID, deviceId);
			result = json.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * Builds the new playlist object.
	 * 
	 * @param name
	 *            the playlist name
	 * @return the json object
	 */
	public static String buildNewPlaylistObject(String name) {
		JSONObject json;
		JSONObject method;
		String result = null;
		try {
			json = new JSONObject();
			method = new JSONObject();
			json.put(NAME, name);
			method.put(CREATE_USER_PLAYLIST_FOR_WEB, json);
			result = method.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * Builds the add to playlist object.
	 * 
	 * @param playlist
	 *            the playlist
	 * @param list
	 *            the audios to add
	 * @return the json object
	 */
	public static String buildAddToPlaylistObject(Playlist playlist, List<ListModel> list) {
		JSONObject json;
		String result = null;
		try {
			json = new JSONObject();
			json.put(PLAYLIST_ID, playlist.getId());
			JSONArray array = new JSONArray();
			// Only ids are sent, in list order. Duplicates in the list are kept.
			for (ListModel m : list) {
				array.put(m.getId());
			}
			json.put(MEDIA_IDS, array);
			result = json.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * Builds the delete content object.
	 * 
	 * @param content
	 *            content to delete
	 * @param ids
	 *            id's of the content
	 * @return the json object
	 */
	public static String buildDeleteContentObject(DeleteContentRequest.ContentTypeToDelete content, List<String> ids) {
		JSONObject object;
		JSONObject json;
		String result = null;
		try {
			json = new JSONObject();
			object = new JSONObject();
			JSONArray array = new JSONArray();
			// Ids are sent in list order; an empty list yields an empty array.
			for (String id : ids) {
				array.put(id);
			}
			String value = null;
			// The content type selects both the server method and the key the id array goes under.
			// The method's value object holds only that one array.
			if (content == DeleteContentRequest.ContentTypeToDelete.TRACK) {
				value = DELETE_USER_MEDIAS;
				json.put(USER_MEDIA_IDS, array);
			} else if (content == DeleteContentRequest.ContentTypeToDelete.ALBUM) {
				value = DELETE_ALBUMS;
				json.put(ALBUM_IDS, array);
			} else if (content == DeleteContentRequest.ContentTypeToDelete.ARTIST) {
				value = DELETE_ARTISTS;
				json.put(ARTIST_IDS, array);
			} else if (content == DeleteContentRequest.ContentTypeToDelete.PLAYLIST) {
				value = DELETE_USER_PLAYLIST;
				json.put(PLAYLIST_ID, array);
			}
			object.put(value, json);
			result = object.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * Builds the store request json object for the given store method
	 * 
	 * @param request
	 *            the store method name
	 * @param page
	 *            the page number
	 * @param args
	 *            the request arguments (id or search text)
	 * @return the json object
	 */
	public static String buildStoreObject(String request, int page, String... args) {
		JSONObject json;
		JSONObject method;
		JSONObject object;
		String result = null;
		try {
			// The first four branches read args[0], so calling them with no extra argument throws
			// ArrayIndexOutOfBoundsException. The paging branches use page and a fixed page size
			// of 25.
			if (request.equals(GET_SAMPLE_URL)) {
				result = buildStoreSampleObject(args[0]);
			} else if (request.equals(ALBUM_MEDIAS) || request.equals(GET_ALBUM)) {
				// Both album store methods share one body, keyed by whichever method name was
				// requested.
				result = buildStoreAlbumObject(request, args[0]);
			} else if (request.equals(ALBUMS_BY_ARTIST)) {
				result = buildStoreArtistDetailsObject(args[0]);
			} else if (request.equals(STORE_SEARCH_TRACKS) || request.equals(STORE_SEARCH_ALBUMS) || request.equals(STORE_SEARCH_ARTISTS)) {
				method = new JSONObject();
				json = new JSONObject();
				json.put(COUNT_TOTAL_RESULT, true);
				json.put(DESCENDING, false);
				json.put(PAGE_NUMBER, page);
				json.put(PAGE_SIZE, MyMusicCloud.STORE_PAGE_SIZE);
				method.put(request, json);
				// searchText sits beside the method key at the top level, not inside the method's
				// parameter object.
				method.put(SEARCH_TEXT, args[0]);
				result = method.toString();
			} else {
				method = new JSONObject();
				json = new JSONObject();
				object = new JSONObject();
				object.put(COUNT_TOTAL_RESULT, true);
				object.put(DESCENDING, false);
				object.put(PAGE_NUMBER, page);
				object.put(PAGE_SIZE, MyMusicCloud.STORE_PAGE_SIZE);
				// The remaining store methods take their paging under a nested "paging" object.
				// The search methods put these fields directly under the method key instead.
				json.put(PAGING, object);
				method.put(request, json);
				result = method.toString();
			}
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * Builds the store sample request
	 * 
	 * @param mediaId
	 *            the media id
	 * @return the string
	 */
	public static String buildStoreSampleObject(String mediaId) {
		JSONObject method;
		JSONObject json;
		String result = null;
		try {
			method = new JSONObject();
			json = new JSONObject();
			json.put(MEDIA_ID, mediaId);
			// Samples are always requested with the HTTP sample type.
			json.put(SAMPLE_TYPE, "HTTP");
			method.put(GET_SAMPLE_URL, json);
			result = method.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * Builds the store album object.
	 * 
	 * @param method
	 *            the store method name
	 * @param albumId
	 *            the album id
	 * @return the string
	 */
	public static String buildStoreAlbumObject(String method, String albumId) {
		JSONObject json;
		JSONObject object;
		String result = null;
		try {
			object = new JSONObject();
			json = new JSONObject();
			json.put(ALBUM_ID, albumId);
			object.put(method, json);
			result = object.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * Builds the store artist details object.
	 * 
	 * @param artistId
	 *            the artist id
	 * @return the string
	 */
	public static String buildStoreArtistDetailsObject(String artistId) {
		JSONObject json;
		String result = null;
		try {
			json = new JSONObject();
			json.put(ARTIST_ID, artistId);
			// This object is not wrapped in a method key, unlike the album and sample requests.
			result = json.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * Builds the plays object.
	 * 
	 * @param list
	 *            the list
	 * @return the json object
	 */
	public static String buildPlaysObject(List<ListModel> list) {
		JSONObject json;
		JSONArray array;
		JSONObject object;
		Media m;
		String result = null;
		try {
			json = new JSONObject();
			array = new JSONArray();
			for (ListModel model : list) {
				m = ((Media) model);
				object = new JSONObject();
				// User media ids must be numeric strings, because they are sent as integers. A
				// non-numeric id makes parseInt throw NumberFormatException, which this catch
				// block does not handle.
				object.put(USER_MEDIA_ID, Integer.parseInt(m.getId()));
				object.put(NUMBER_OF_TIMES_PLAYED, m.getPlays());
				array.put(object);
			}
			json.put(PLAYS, array);
			result = json.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * This builds the paginated library sync request: both dates plus a paging object taken from
	 * the caller's EntityPagingIn.
	 */
	public static String buildPaginatedSyncRequest(Long lastSyncDate, Long pagingDate, EntityPagingIn paging) {
		JSONObject json = null;
		JSONObject pagingJson;
		String result = null;
		try {
			json = new JSONObject();
			// JSONObject.NULL keeps the key present with an explicit null. A plain null would
			// remove the key from the request.
			json.put(LAST_SYNC_DATE, lastSyncDate == null ? JSONObject.NULL : lastSyncDate);
			json.put(PAGING_DATE, pagingDate == null ? JSONObject.NULL : pagingDate);
			pagingJson = new JSONObject();
			pagingJson.put(PAGE_NUMBER, paging.getPageNumber());
			pagingJson.put(PAGE_SIZE, paging.getPageSize());
			pagingJson.put(COUNT_TOTAL_RESULT, paging.isCountTotalResult());
			json.put(PAGING, pagingJson);
			result = json.toString();
		} catch (JSONException e) {

		}
		return result;
	}

	/**
	 * The request carries only the app version, read through Utils.
	 */
	public static String buildGetAdditionalSyncInfoRequest() {
		JSONObject json = null;
		String result = null;
		try {
			json = new JSONObject();
			json.put(VERSION, Utils.getAppVersion());
			result = json.toString();
		} catch (JSONException e) {

		}
		return result;
	}

	private static final String PAGING_DATE = "pagingDate";
	private static final String VERSION = "version";
	private static final String UNIQUE_MODE = "uniqueMode";

	/**
	 * This builds the paginated playlist sync request, with the same paging fields as the library
	 * sync.
	 */
	public static String buildPaginatedSyncPlaylistsRequest(Long lastSyncDate, Long pagingDate, EntityPagingIn paging) {
		JSONObject json = null;
		JSONObject pagingJson;
		String result = null;
		try {
			json = new JSONObject();
			// Unlike the other paginated sync builders, the dates are put without JSONObject.NULL.
			// A null Long here removes the key, so the field is left out instead of being sent as
			// null.
			json.put(LAST_SYNC_DATE, lastSyncDate);
			json.put(PAGING_DATE, pagingDate);
			pagingJson = new JSONObject();
			pagingJson.put(PAGE_NUMBER, paging.getPageNumber());
			pagingJson.put(PAGE_SIZE, paging.getPageSize());
			pagingJson.put(COUNT_TOTAL_RESULT, paging.isCountTotalResult());
			json.put(PAGING, pagingJson);
			result = json.toString();
		} catch (JSONException e) {

		}
		return result;
	}

	/**
	 * This builds the paginated queue sync request. The queue ids and current position travel
	 * alongside the paging fields.
	 */
	public static String buildPaginatedSyncQueueRequest(Long lastSyncDate, Long pagingDate, List<String> queueContent, int queuePosition, EntityPagingIn paging) {
		JSONObject json = null;
		JSONObject pagingJson;
		String result = null;
		try {
			json = new JSONObject();
			json.put(LAST_SYNC_DATE, lastSyncDate == null ? JSONObject.NULL : lastSyncDate);
			json.put(PAGING_DATE, pagingDate == null ? JSONObject.NULL : pagingDate);
			JSONArray array = new JSONArray();
			for (String id : queueContent) {
				array.put(id);
			}
			if (array.length() != 0) {
				json.put(QUEUE_CONTENT, array);
			} else {
				// The cast selects the put(String, Object) overload. Putting a null value removes
				// the key, so an empty queue sends no queueContent field at all rather than an
				// empty array.
				json.put(QUEUE_CONTENT, (JSONArray) null);
			}

			// queuePosition is sent exactly as given, with no 1-based shift, unlike the gear queue
			// replies.
			json.put(QUEUE_POSITION, queuePosition);
			pagingJson = new JSONObject();
			pagingJson.put(PAGE_NUMBER, paging.getPageNumber());
			pagingJson.put(PAGE_SIZE, paging.getPageSize());
			pagingJson.put(COUNT_TOTAL_RESULT, paging.isCountTotalResult());
			json.put(PAGING, pagingJson);
			result = json.toString();
		} catch (JSONException e) {

		}
		return result;
	}

	/**
	 * Builds the lyrics object.
	 * 
	 * @param audio
	 *            the audio
	 * @return the json object
	 */
	public static String buildLyricsObject(Audio audio) {
		JSONObject json;
		JSONObject object;
		String result = null;
		try {
			object = new JSONObject();
			json = new JSONObject();
			// The audio must have an artist, because its name is read without a check.
			json.put(ARTIST_NAME, audio.getArtist().getName());
			json.put(SONG_NAME, audio.getName());
			object.put(GET_USER_MEDIA_LYRICS, json);
			result = object.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * Builds the audio object.
	 * 
	 * @param audio
	 *            the audio
	 * @return the json object
	 */
	public static String buildAudioObject(Audio audio) {
		JSONObject json;
		JSONObject track;
		JSONArray array;
		String result = null;
		try {
			json = new JSONObject();
			track = new JSONObject();
			json.put(CHECKSUM, audio.getMd5());
			json.put(SCORE, 1);
			json.put(PROVIDER, GRACENOTE);
			// A blank or missing third-party id sends only the checksum, score and provider. The
			// whole graceNoteTrackInfo block is then omitted.
			if (audio.getThirdPartyId() != null && !audio.getThirdPartyId().trim().equals("")) {
				json.put(FINGERPRINT_ID, audio.getThirdPartyId());
				track.put(TRACK_ID, audio.getThirdPartyId());
				// TRACK_UI is the part of the third-party id before the first hyphen, so "123-ABC"
				// gives "123"; an id with no hyphen is sent whole.
				int pos = audio.getThirdPartyId().indexOf("-");
				track.put(TRACK_UI, pos == -1 ? audio.getThirdPartyId() : audio.getThirdPartyId().substring(0, pos));
				track.put(TRACK_NAME, audio.getName());
				track.put(TRACK_NUMBER, String.valueOf(audio.getSequence()));
				track.put(ALBUM_ARTIST, audio.getAlbumArtist());
				array = new JSONArray();
				// Mood, tempo, genre, album genre, era and origin are each wrapped as a
				// single-element array.
				array.put(audio.getMood());
				track.put(MOOD, array);
				array = new JSONArray();
				array.put(audio.getTempo());
				track.put(TEMPO, array);
				array = new JSONArray();
				array.put(audio.getGenre());
				track.put(GENRE, array);
				track.put(ALBUM_ID, audio.getAlbum().getId());
				track.put(ALBUM_NAME, audio.getAlbum().getName());
				array = new JSONArray();
				array.put(audio.getAlbumGenre());
				track.put(ALBUM_GENRE, array);
				track.put(ARTIST_ID, audio.getArtist().getId());
				track.put(ARTIST_NAME, audio.getArtist().getName());
				array = new JSONArray();
				array.put(audio.getEra());
				track.put(ERA, array);
				array = new JSONArray();
				array.put(audio.getOrigin());
				track.put(ORIGIN, array);
				track.put(SCORE, 1);
				json.put(GRACENOTE_TRACK_INFO, track);
			}
			// ID3 properties are added only when the audio carries an ID3 record. This is
			// independent of the track info above.
			if(audio.getId3() != null) {
				ID3 id3 = audio.getId3();
				JSONObject ii = new JSONObject();
				ii.put(NAME, id3.getName());
				ii.put(ALBUM_NAME, id3.getAlbumName());
				ii.put(ARTIST_NAME, id3.getArtistName());
				ii.put(GENRE_NAME, id3.getGenreName());
				ii.put(ALBUM_ARTIST, id3.getAlbumArtist());
				ii.put(RELEASE_YEAR, id3.getReleaseYear());
				ii.put(TRACK_NUMBER, id3.getTrackNumber());
				ii.put(DURATION, id3.getDuration());
				json.put(ID3_PROPERTIES, ii);
			}
			
			result = json.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * Builds the status object.
	 * 
	 * @param status
	 *            the status
	 * @param tracksFound
	 *            the tracks found
	 * @return the json object
	 */
	public static String buildStatusObject(StatusRequest.Status status, int tracksFound) {
		JSONObject json;
		JSONObject params;
		String result = null;
		try {
			json = new JSONObject();
			params = new JSONObject();
			// The status enum is serialized through its string form.
			params.put(STATUS, status);
			params.put(TRACKS_FOUND, tracksFound);
			json.put(UPDATE_DEVICE_STATUS, params);
			result = json.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * Builds the json for gear listing tracks
	 * 
	 * @param callbackId
	 *            the callback id
	 * @param pageNumber
	 *            the page number
	 * @param pageSize
	 *            the page size
	 * @return the JSON object
	 */
	public static JSONObject buildListTracksForGearWatch(String callbackId, int pageNumber, int pageSize, int gearApiLevel) {
		JSONArray array;
		List<ListModel> list;
		Audio m;
		JSONObject object;
		JSONObject resultJson;
		JSONObject returnObject = null;
		try {
			returnObject = new JSONObject();
			array = new JSONArray();
			resultJson = new JSONObject();
			// A pageSize of 0 means no paging, and every track is returned.
			if (pageSize != 0) {
				list = GenericDAO.getInstance().getAll(Audio.class, true, pageNumber, pageSize);
			} else {
				list = GenericDAO.getInstance().getAll(Audio.class);
			}
			for (ListModel l : list) {
				m = (Audio) l;
				object = new JSONObject();
				object.put(ID, m.getId());
				object.put(NAME, m.getName());
				object.put(ARTIST_NAME, m.getArtist().getName());
				object.put(ALBUM_NAME, m.getAlbum().getName());
				object.put(ALBUM_ID, m.getAlbum().getId());
				object.put("length", m.getDuration());
				array.put(object);
			}
			// Level 1 clients get the bare array as content. Level 2 clients get an object with
			// elements and total. Any other level returns an empty object with no callbackId and
			// no content.
			if (gearApiLevel == GEAR_API_LEVEL_1) {
				returnObject.put("callbackId", callbackId);
				returnObject.put("content", array);
			} else if (gearApiLevel == GEAR_API_LEVEL_2) {
				returnObject.put("callbackId", callbackId);
				resultJson.put("elements", array);
				// total is a separate count of every Audio row, not the length of this page. With
				// 250 tracks and a page size of 25, elements holds 25 entries and total is 250.
				resultJson.put("total", GenericDAO.getInstance().getSize(Audio.class));
				returnObject.put("content", resultJson);
			}

		} catch (JSONException e) {
			// impossible condition
			returnObject = null;
		}
		return returnObject;
	}

	/**
	 * Builds the json for a single gear track
	 * 
	 * @param trackId
	 *            the track id
	 * @param callbackId
	 *            the callback id
	 * @return the JSON object
	 */
	public static JSONObject buildTrackObjectForGearWatch(String trackId, String callbackId) {
		Audio m;
		JSONObject object = null;
		JSONObject returnObject = null;
		try {
			returnObject = new JSONObject();
			// The lookup uses a probe Audio built from the id alone. If no track matches, object
			// stays null and putting it removes "content", so the reply carries only callbackId.
			m = (Audio) GenericDAO.getInstance().getById(new Audio(trackId), false);
			if (m != null) {
				object = new JSONObject();
				object.put(ID, m.getId());
				object.put(NAME, m.getName());
				// ARTIST_NAME is written twice, so the second put decides the value sent.
				object.put(ARTIST_NAME, m.getArtist().getId());
				object.put(ARTIST_NAME, m.getArtist().getName());
				object.put(ALBUM_NAME, m.getAlbum().getName());
				object.put(ALBUM_ID, m.getAlbum().getId());
				object.put("length", m.getDuration());
			}
			returnObject.put("callbackId", callbackId);
			returnObject.put("content", object);
		} catch (JSONException e) {
			// impossible condition
			returnObject = null;
		}
		return returnObject;
	}

	/**
	 * Builds the json for gear listing albums
	 * 
	 * @param callbackId
	 *            the callback id
	 * @param pageNumber
	 *            the page number
	 * @param pageSize
	 *            the page size
	 * @return the JSON object
	 */
	public static JSONObject buildListAlbumsForGearWatch(String callbackId, int pageNumber, int pageSize, int gearApiLevel) {
		JSONArray array;
		List<ListModel> list;
		JSONObject resultJson;
		Album m;
		JSONObject object;
		JSONObject returnObject = null;
		try {
			returnObject = new JSONObject();
			resultJson = new JSONObject();
			array = new JSONArray();
			// The total is read before slicing so it can bound the page end. It is also reported
			// as the level 2 total.
			long total = GenericDAO.getInstance().getAlbumSize();
			if (pageSize != 0) {
				try {
					// The end index is capped by the total album count. If the bounds fall outside
					// the list, subList throws IndexOutOfBoundsException; if the start is past the
					// end, it throws IllegalArgumentException. Either way an empty page is sent
					// instead of failing the whole response.
					list = GenericDAO.getInstance().getFilteredAlbums().subList(pageNumber, (int) Math.min(pageNumber + pageSize, total));
				} catch (IndexOutOfBoundsException e) {
					list = new ArrayList<ListModel>();
				} catch (IllegalArgumentException iae) {
					list = new ArrayList<ListModel>();
				}
			} else {
				// A pageSize of 0 returns every filtered album.
				list = GenericDAO.getInstance().getFilteredAlbums();
			}
			for (ListModel l : list) {
				m = (Album) l;
				object = new JSONObject();
				object.put(ID, m.getId());
				object.put(NAME, m.getName());
				// This makes one DAO lookup per album to find its artist. Every album must resolve
				// to an artist.
				object.put(ARTIST_NAME, GenericDAO.getInstance().getArtistForAlbum(m).getName());
				array.put(object);
			}
			if (gearApiLevel == GEAR_API_LEVEL_1) {
				returnObject.put("callbackId", callbackId);
				returnObject.put("content", array);
			} else if (gearApiLevel == GEAR_API_LEVEL_2) {
				returnObject.put("callbackId", callbackId);
				resultJson.put("elements", array);
				resultJson.put("total", total);
				returnObject.put("content", resultJson);
			}
		} catch (JSONException e) {
			// impossible condition
			returnObject = null;
		}
		return returnObject;
	}

	/**
	 * Builds the json for gear listing playlists
	 * 
	 * @param callbackId
	 *            the callback id
	 * @param pageNumber
	 *            the page number
	 * @param pageSize
	 *            the page size
	 * @return the JSON object
	 */
	public static JSONObject buildListPlaylistsForGearWatch(String callbackId, int pageNumber, int pageSize, int gearApiLevel) {
		JSONArray array;
		List<ListModel> list;
		JSONObject resultJson;
		Playlist m;
		JSONObject object;
		JSONObject returnObject = null;
		try {
			returnObject = new JSONObject();
			resultJson = new JSONObject();
			array = new JSONArray();
			// A pageSize of 0 returns every playlist.
			if (pageSize != 0) {
				list = GenericDAO.getInstance().getAll(Playlist.class, true, pageNumber, pageSize);
			} else {
				list = GenericDAO.getInstance().getAll(Playlist.class);
			}
			for (ListModel l : list) {
				m = (Playlist) l;
				object = new JSONObject();
				object.put(ID, m.getId());
				object.put(NAME, m.getName());
				array.put(object);
			}
			if (gearApiLevel == GEAR_API_LEVEL_1) {
				returnObject.put("callbackId", callbackId);
				returnObject.put("content", array);
			} else if (gearApiLevel == GEAR_API_LEVEL_2) {
				returnObject.put("callbackId", callbackId);
				resultJson.put("elements", array);
				// The total counts all playlists, not just this page.
				resultJson.put("total", GenericDAO.getInstance().getSize(Playlist.class));
				returnObject.put("content", resultJson);
			}

		} catch (JSONException e) {
			// impossible condition
			returnObject = null;
		}
		return returnObject;
	}

	/**
	 * Builds the json for gear album details
	 * 
	 * @param callbackId
	 *            the callback id
	 * @param albumId
	 *            the album Id
	 * @return the JSON object
	 */
	public static JSONObject buildAlbumDetailsForGearWatch(String albumId, String callbackId) {
		JSONArray array;
		List<ListModel> list;
		Audio m;
		Album a;
		JSONObject object;
		JSONObject returnObject = null;
		try {
			returnObject = new JSONObject();
			array = new JSONArray();
			a = (Album) GenericDAO.getInstance().getById(new Album(albumId), false);
			// An unknown album sends only callbackId and an empty content array, with no id or
			// name.
			if (a != null) {
				returnObject.put(ID, a.getId());
				returnObject.put(NAME, a.getName());
				// The album's tracks come from an AlbumFilter search rather than from the album
				// object itself.
				list = GenericDAO.getInstance().search(Audio.class, new AlbumFilter(a), true);
				for (ListModel l : list) {
					m = (Audio) l;
					object = new JSONObject();
					object.put(ID, m.getId());
					object.put(NAME, m.getName());
					object.put(ARTIST_NAME, m.getArtist().getName());
					object.put(ALBUM_NAME, m.getAlbum().getName());
					object.put(ALBUM_ID, m.getAlbum().getId());
					object.put("length", m.getDuration());
					array.put(object);
				}
			}
			returnObject.put("callbackId", callbackId);
			returnObject.put("content", array);
		} catch (JSONException e) {
			// impossible condition
			returnObject = null;
		}
		return returnObject;
	}

	/**
	 * Builds the json for gear artist details
	 * 
	 * @param callbackId
	 *            the callback id
	 * @param artistId
	 *            the artist id
	 * @return the JSON object
	 */
	public static JSONObject buildArtistDetailsForGearWatch(String artistId, String callbackId) {
		JSONArray array;
		Artist artist;
		Album m;
		JSONObject object;
		JSONObject returnObject = null;
		try {
			returnObject = new JSONObject();
			array = new JSONArray();
			artist = (Artist) GenericDAO.getInstance().getById(new Artist(artistId), false);
			// An unknown artist sends only callbackId and an empty content array.
			if (artist != null) {
				returnObject.put(ID, artist.getId());
				returnObject.put(NAME, artist.getName());
				for (ListModel l : artist.getAlbums()) {
					m = (Album) l;
					object = new JSONObject();
					object.put(ID, m.getId());
					object.put(NAME, m.getName());
					// Each album entry repeats the artist's own name instead of looking it up per
					// album.
					object.put(ARTIST_NAME, artist.getName());
					array.put(object);
				}
			}
			returnObject.put("callbackId", callbackId);
			returnObject.put("content", array);
		} catch (JSONException e) {
			// impossible condition
			returnObject = null;
		}
		return returnObject;
	}

	/**
	 * Builds the json for gear playlist details
	 * 
	 * @param playlistId
	 *            the playlist id
	 * @param callbackId
	 *            the callback id
	 * @return the JSON object
	 */

	public static JSONObject buildPlaylistDetailsForGearWatch(String playlistId, String callbackId) {
		JSONArray array;
		Audio m;
		Playlist a;
		JSONObject object;
		JSONObject returnObject = null;
		try {
			returnObject = new JSONObject();
			array = new JSONArray();
			a = (Playlist) GenericDAO.getInstance().getById(new Playlist(playlistId), false);
			// An unknown playlist sends only callbackId and an empty content array. Playlist
			// entries carry no album id.
			if (a != null) {
				returnObject.put(ID, a.getId());
				returnObject.put(NAME, a.getName());
				for (ListModel l : a.getAudios()) {
					m = (Audio) l;
					object = new JSONObject();
					object.put(ID, m.getId());
					object.put(NAME, m.getName());
					object.put(ARTIST_NAME, m.getArtist().getName());
					object.put(ALBUM_NAME, m.getAlbum().getName());
					object.put("length", m.getDuration());
					array.put(object);
				}
			}
			returnObject.put("callbackId", callbackId);
			returnObject.put("content", array);
		} catch (JSONException e) {
			// impossible condition
			returnObject = null;
		}
		return returnObject;
	}

	/**
	 * Builds the json for gear tracks by artist
	 * 
	 * @param artistId
	 *            the artist id
	 * @param callbackId
	 *            the callback id
	 * @return the JSON object
	 */
	public static JSONObject buildTracksByArtistForGearWatch(String artistId, String callbackId) {
		JSONArray array;
		List<ListModel> list;
		Audio m;
		JSONObject object;
		JSONObject returnObject = null;
		try {
			returnObject = new JSONObject();
			array = new JSONArray();
			// The search uses a probe Artist built from the id, so an unknown id just yields an
			// empty array.
			list = GenericDAO.getInstance().search(Audio.class, new ArtistFilter(new Artist(artistId)), true);
			for (ListModel l : list) {
				m = (Audio) l;
				object = new JSONObject();
				object.put(ID, m.getId());
				object.put(NAME, m.getName());
				object.put(ARTIST_NAME, m.getArtist().getName());
				object.put(ALBUM_NAME, m.getAlbum().getName());
				object.put(ALBUM_ID, m.getAlbum().getId());
				object.put("length", m.getDuration());
				array.put(object);
			}
			returnObject.put("callbackId", callbackId);
			returnObject.put("content", array);
		} catch (JSONException e) {
			// impossible condition
			returnObject = null;
		}
		return returnObject;
	}

	/**
	 * Builds the json for gear listing artists
	 * 
	 * @param callbackId
	 *            the callback id
	 * @param pageNumber
	 *            the page number
	 * @param pageSize
	 *            the page size
	 * @return the JSON object
	 */
	public static JSONObject buildListArtistsForGearWatch(String callbackId, int pageNumber, int pageSize, int gearApiLevel) {
		JSONArray jsonArray;
		List<ListModel> list;
		JSONObject resultJson;
		Artist m;
		JSONObject object;
		JSONObject returnObject = null;
		try {
			returnObject = new JSONObject();
			resultJson = new JSONObject();
			jsonArray = new JSONArray();
			// The total is read before slicing to cap the page end, and it is reported for level
			// 2.
			long total = GenericDAO.getInstance().getArtistSize();
			if (pageSize != 0) {
				try {
					// This follows the same paging and capping rule as the album listing.
					// Out-of-range or inverted bounds give an empty artist page rather than an
					// exception.
					list = GenericDAO.getInstance().getFilteredArtists().subList(pageNumber, (int) Math.min(pageNumber + pageSize, total));
				} catch (IndexOutOfBoundsException e) {
					list = new ArrayList<ListModel>();
				} catch (IllegalArgumentException iae) {
					list = new ArrayList<ListModel>();
				}

			} else {
				list = GenericDAO.getInstance().getFilteredArtists();
			}
			for (ListModel l : list) {
				m = (Artist) l;
				object = new JSONObject();
				object.put(ID, m.getId());
				object.put(NAME, m.getName());
				jsonArray.put(object);
			}
			if (gearApiLevel == GEAR_API_LEVEL_1) {
				returnObject.put("callbackId", callbackId);
				returnObject.put("content", jsonArray);
			} else if (gearApiLevel == GEAR_API_LEVEL_2) {
				returnObject.put("callbackId", callbackId);
				resultJson.put("elements", jsonArray);
				resultJson.put("total", total);
				returnObject.put("content", resultJson);
			}
		} catch (JSONException e) {
			// impossible condition
			returnObject = null;
		}
		return returnObject;
	}

	/**
	 * Builds the json for gear queue
	 * 
	 * @param callbackId
	 *            the callback id
	 * @return JSON object
	 */
	public static JSONObject buildQueueObjectForGearWatch(Queue queue, String callbackId) {
		JSONArray array;
		JSONObject json;
		JSONObject object;
		JSONObject returnObject = null;
		try {
			returnObject = new JSONObject();
			json = new JSONObject();
			array = new JSONArray();
			// The queue position is sent 1-based: the first track, at position 0, is reported as
			// 1.
			json.put(QUEUE_POSITION, queue.getCurrentPosition() + 1);
			for (ListModel l : queue.getAudios()) {
				Audio a = (Audio) l;
				object = new JSONObject();
				object.put(ID, a.getId());
				object.put(NAME, a.getName());
				object.put(ARTIST_NAME, a.getArtist().getName());
				object.put(ALBUM_ID, a.getAlbum().getId());
				object.put(ALBUM_NAME, a.getAlbum().getName());
				object.put("length", a.getDuration());
				array.put(object);
			}
			// An empty queue removes queueContent, as in the sync request, while queuePosition is
			// still sent.
			if (array.length() != 0) {
				json.put(QUEUE_CONTENT, array);
			} else {
				json.put(QUEUE_CONTENT, (JSONArray) null);
			}
			returnObject.put("content", json);
			returnObject.put("callbackId", callbackId);
		} catch (JSONException e) {
			// impossible condition
			returnObject = null;
		}
		return returnObject;
	}

	/**
	 * Builds the json for gear with the user logged in state
	 * 
	 * @param callbackId
	 *            the callback id
	 * @param isLoggedIn
	 *            whether the user is logged in
	 * @return the JSON object
	 */
	public static JSONObject buildUserLoggedInObjectForGearWatch(String callbackId, boolean isLoggedIn) {
		JSONObject json;
		JSONObject returnObject = null;
		try {
			returnObject = new JSONObject();
			json = new JSONObject();
			json.put("isLoggedIn", isLoggedIn);
			returnObject.put("content", json);
			returnObject.put("callbackId", callbackId);
		} catch (JSONException e) {
			// impossible condition
			returnObject = null;
		}
		return returnObject;
	}

	/**
	 * Builds the json for gear library statistics
	 * 
	 * @param callbackId
	 *            the callback id
	 * @return the JSON object
	 */
	public static JSONObject buildStatisticsObjectForGearWatch(String callbackId) {
		JSONObject json;
		JSONObject returnObject = null;
		try {
			returnObject = new JSONObject();
			json = new JSONObject();
			// The tracks and playlists counts use the generic size query. Artists and albums use
			// their own counts.
			json.put("tracks", GenericDAO.getInstance().getSize(Audio.class));
			json.put("artists", GenericDAO.getInstance().getArtistSize());
			json.put("albums", GenericDAO.getInstance().getAlbumSize());
			json.put("playlists", GenericDAO.getInstance().getSize(Playlist.class));
			returnObject.put("content", json);
			returnObject.put("callbackId", callbackId);
		} catch (JSONException e) {
			// impossible condition
			returnObject = null;
		}
		return returnObject;
	}

	/**
	 * Checks if it is needed to sync queue content between gear and mobile
	 * device
	 * 
	 * @param timeStamp
	 *            timestamp received from request
	 * @param callbackId
	 * @return JSON object that represents if mobile queue is newer than gear
	 *         queue
	 */
	public static JSONObject buildTimestampCheckObjectForGearWatch(long timeStamp, String callbackId) {
		JSONObject returnObject = null;
		try {
			Queue queue = MyMusicCloud.getInstance().getQueue();
			returnObject = new JSONObject();
			boolean mobileQueueNewer = false;
			// The mobile queue counts as newer only when it exists and its gear timestamp is
			// strictly later than the one received. A missing queue or an equal timestamp reports
			// false.
			if (queue != null && queue.getTimestampGear() > timeStamp) {
				mobileQueueNewer = true;
			}
			JSONObject json = new JSONObject();
			json.put("isMobileQueueNewer", mobileQueueNewer);
			returnObject.put("content", json);
			returnObject.put("callbackId", callbackId);
		} catch (JSONException e) {
			// impossible condition
			returnObject = null;
		}
		return returnObject;
	}

	/**
	 * Builds OK object for gear
	 * 
	 * @param callbackId
	 *            callback id
	 * @return response object
	 */
	public static JSONObject buildStatusObjectForGearWatch(String callbackId) {
		JSONObject json = null;
		JSONObject returnObject = null;
		try {
			returnObject = new JSONObject();
			returnObject.put("callbackId", callbackId);
			json = new JSONObject();
			json.put("status", "OK");
			returnObject.put("content", json);
		} catch (JSONException e) {
			// impossible condition
			returnObject = null;
		}
		return returnObject;
	}

	/**
	 * Builds object for gear with path to the file
	 * 
	 * @param callbackId
	 *            callback id
	 * @param path
	 *            path of the file
	 * @param messageType
	 *            message type
	 * @return response object
	 */
	public static JSONObject buildFileObjectForGearWatch(String callbackId, String messageType, String path) {
		JSONObject returnObject = null;
		try {
			returnObject = new JSONObject();
			returnObject.put("callbackId", callbackId);
			returnObject.put("messageType", messageType);
			// A null path is written as JSONObject.NULL so "path" is always present. A plain null
			// would drop the key.
			if (path != null) {
				returnObject.put("path", path);
			} else {
				returnObject.put("path", JSONObject.NULL);
			}
		} catch (JSONException e) {
			// impossible condition
			returnObject = null;
		}
		return returnObject;
	}

	/**
	 * Builds object for gear with information if file is downloadable on gear
	 * 
	 * @param callbackId
	 *            callback id
	 * @param downloadable
	 *            whether the file is downloadable
	 * @return response object
	 */
	public static JSONObject buildFileObjectForGearWatch(String callbackId, boolean downloadable) {
		JSONObject returnObject = null;
		try {
			returnObject = new JSONObject();
			returnObject.put("callbackId", callbackId);
			JSONObject json = new JSONObject();
			json.put("downloadable", downloadable);
			returnObject.put("content", json);
		} catch (JSONException e) {
			// impossible condition
			returnObject = null;
		}
		return returnObject;
	}

	/**
	 * Builds object for gear with information about percentage of volume
	 * 
	 * @param callbackId
	 *            callback id
	 * 
	 * @return response object
	 */
	public static JSONObject buildVolumeObjectForGearWatch(String callbackId) {
		JSONObject returnObject = null;
		try {
			returnObject = new JSONObject();
			returnObject.put("callbackId", callbackId);
			JSONObject json = new JSONObject();
			json.put("volume", SongPlayer.getInstance().getPercentageVolume());
			returnObject.put("content", json);
		} catch (JSONException e) {
			// impossible condition
			returnObject = null;
		}
		return returnObject;
	}

	/**
	 * Builds object for gear with information about current player time
	 * 
	 * @param callbackId
	 *            callback id
	 * 
	 * @return response object
	 */
	public static JSONObject buildPlayerTimeObjectForGearWatch(String callbackId) {
		JSONObject returnObject = null;
		try {
			returnObject = new JSONObject();
			returnObject.put("callbackId", callbackId);
			JSONObject json = new JSONObject();
			// The player time is divided by 1000 to fill the seconds field, so 125000 becomes 125.
			json.put("seconds", SongPlayer.getInstance().getAudioTime() / 1000);
			returnObject.put("content", json);
		} catch (JSONException e) {
			// impossible condition
			returnObject = null;
		}
		return returnObject;
	}

	/**
	 * Builds object for gear with information about player status and position
	 * of current track and player time
	 * 
	 * @param callbackId
	 *            callback id
	 * 
	 * @return response object
	 */
	public static JSONObject buildPlayerStatusObjectForGearWatch(String callbackId) {
		JSONObject returnObject = null;
		try {
			String status;
			// Playing is checked before paused; anything else is reported as STOPPED.
			if (SongPlayer.getInstance().isPlaying()) {
				status = "PLAYING";
			} else if (SongPlayer.getInstance().isPaused()) {
				status = "PAUSED";
			} else {
				status = "STOPPED";
			}
			Queue queue = MyMusicCloud.getInstance().getQueue();
			returnObject = new JSONObject();
			returnObject.put("callbackId", callbackId);
			JSONObject json = new JSONObject();
			// The queue must exist here, since its position is read without a null check. The
			// status and seconds values share the 1-based position convention of the queue reply.
			json.put(QUEUE_POSITION, queue.getCurrentPosition() + 1);
			json.put("status", status);
			json.put("seconds", SongPlayer.getInstance().getAudioTime() / 1000);
			returnObject.put("content", json);
		} catch (JSONException e) {
			// impossible condition
			returnObject = null;
		}
		return returnObject;
	}

	public static JSONObject buildQueueUpdatedObjectForGearWatch() {
		JSONObject returnObject = null;
		try {
			returnObject = new JSONObject();
			// These event messages have no callbackId, since they are pushed rather than sent in
			// reply.
			returnObject.put("event", EventType.QUEUE_UPDATED);
		} catch (JSONException e) {
			// impossible condition
			returnObject = null;
		}
		return returnObject;
	}

	public static JSONObject buildLogoutObjectForGearWatch() {
		JSONObject returnObject = null;
		try {
			returnObject = new JSONObject();
			returnObject.put("event", EventType.LOGOUT);
		} catch (JSONException e) {
			// impossible condition
			returnObject = null;
		}
		return returnObject;
	}

	public static String buildStorageStatisticsObject() {
		JSONObject object;
		JSONObject json;
		String result = null;
		try {
			object = new JSONObject();
			json = new JSONObject();
			// The method key maps to an empty parameter object.
			object.put(GET_USER_STORAGE_STATISTICS, json);
			result = object.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * The offer id and promotion code are nested under the verifyPromotionCode method key.
	 */
	public static String buildValidatePromotionCodeObject(Offer offer, String promotionCode) {
		JSONObject json;
		JSONObject method;
		String result = null;
		try {
			method = new JSONObject();
			json = new JSONObject();
			json.put(OFFER_ID, offer.getId());
			json.put(PROMOTION_CODE, promotionCode);
			method.put(VERIFY_PROMOTION_CODE, json);
			result = method.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	/**
	 * This is a flat object with the three purchase values and no method wrapper.
	 */
	public static String buildValidateAndroidSubscriptionObject(String transactionId, String purchaseToken, String subscriptionId) {
		JSONObject json;
		String result = null;
		try {
			json = new JSONObject();
			json.put(TRANSACTION_ID, transactionId);
			json.put(PURCHASE_TOKEN, purchaseToken);
			json.put(SUBSCRIPTION_ID, subscriptionId);
			result = json.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	public static String buildPurchaseOfferObjectForBraintree(Offer offer, String nonce, String promoCode, String freeContentType, String freeContentId, boolean paypal, String trialName) {
		JSONObject json;
		String result = null;
		// The logged user is read outside the try block, so a missing user fails with
		// NullPointerException rather than a null result.
		User user = MyMusicCloud.getInstance().getLoggedUser();
		try {
			json = new JSONObject();
			json.put(OFFER_ID, offer.getId());
			json.put(COUNTRY_ID, user.getCountryCode());
			// A trial is requested only when trialName is non-null, and then both useTrial and
			// trialName are sent.
			if (trialName != null) {
				json.put(USE_TRIAL, true);
				json.put(TRIAL_NAME, trialName);
			}
			// The PayPal flag chooses between the two zero-amount provider types.
			if(paypal) {
				json.put(PROVIDER_TYPE, "BRAINTREE_ZERO_PAYPAL");
			} else {
				json.put(PROVIDER_TYPE, "BRAINTREE_ZERO");
			}
			
			json.put(PAYMENT_METHOD_NONCE, nonce);
			// A blank promotion code is left out. The free content fields are sent only when they
			// are non-null.
			if (promoCode != null && !promoCode.trim().equals("")) {
				json.put(PROMOTION_CODE, promoCode);
			}
			if (freeContentType != null) {
				json.put(FREE_CREDIT_TYPE, freeContentType);
			}
			if (freeContentId != null) {
				json.put(FREE_CONTENT_ID, freeContentId);
			}
			// useSavedDetails mirrors the logged user's saved-payment flag. storePaymentDetails is
			// always true.
			json.put(USE_SAVED_DETAILS, MyMusicCloud.getInstance().getLoggedUser().isPaymentMethodSaved());
			json.put(STORE_PAYMENT_DETAILS, true);
			result = json.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	public static String buildPurchaseContentObject(StoreElement element, String nonce, boolean paypal) {
		JSONObject json;
		String result = null;
		try {
			json = new JSONObject();
			JSONArray array = new JSONArray();
			array.put(element.getId());
			// The single id goes under albumIds for albums and under mediaIds for everything else.
			if (element.isAlbum()) {
				json.put(ALBUM_IDS, array);
			} else {
				json.put(MEDIA_IDS, array);
			}
			if(paypal) {
				json.put(PROVIDER_TYPE, "BRAINTREE_ZERO_PAYPAL");
			} else {
				json.put(PROVIDER_TYPE, "BRAINTREE_ZERO");
			}
			json.put(PAYMENT_METHOD_NONCE, nonce);
			json.put(USE_SAVED_DETAILS, MyMusicCloud.getInstance().getLoggedUser().isPaymentMethodSaved());
			json.put(STORE_PAYMENT_DETAILS, true);
			result = json.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	public static String buildPurchaseFreeContentObject(StoreElement element) {
		JSONObject json;
		String result = null;
		try {
			json = new JSONObject();
			// Free content uses the plain provider type and sends no nonce and no
			// storePaymentDetails flag.
			json.put(PROVIDER_TYPE, "BRAINTREE");
			JSONArray array = new JSONArray();
			array.put(element.getId());
			if (element.isAlbum()) {
				json.put(ALBUM_IDS, array);
			} else {
				json.put(MEDIA_IDS, array);
			}
			json.put(USE_SAVED_DETAILS, MyMusicCloud.getInstance().getLoggedUser().isPaymentMethodSaved());
			result = json.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

	
	/**
	 * In-app offers send only the offer, the user's country and the ANDROID provider type.
	 */
	public static String buildPurchaseOfferObjectForInApp(Offer offer) {
		JSONObject json;
		String result = null;
		User user = MyMusicCloud.getInstance().getLoggedUser();
		try {
			json = new JSONObject();
			json.put(OFFER_ID, offer.getId());
			json.put(COUNTRY_ID, user.getCountryCode());
			json.put(PROVIDER_TYPE, "ANDROID");
			result = json.toString();
		} catch (JSONException e) {
			// impossible condition
		}
		return result;
	}

}
