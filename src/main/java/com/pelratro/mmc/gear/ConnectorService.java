/*
 * Bridges a companion watch app and the music player. JSON requests come in from a separate
 * provider service over Android Messenger IPC, and each answer goes back to that provider as a
 * JSON string. The service binds to the provider and registers its own Messenger as the reply
 * channel. Each request's "method" field then picks a branch that queries the library, drives the
 * player or queue, or stages an audio or cover file on external storage. Cover and file copies may
 * finish later through the loader callbacks, and queue and logout events from the app are pushed
 * to the provider unprompted. Everything outgoing goes through sendMessage, which drops the
 * message while no provider Messenger is held.
 */
package com.pelratro.mmc.gear;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelratro.mmc.MediaManager;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.filesystem.FileUtils;
import com.pelratro.mmc.parser.JSONBuilder;
import com.pelratro.mmc.parser.JSONParser;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.AlbumFilter;
import com.pelratro.mmc.persistence.filter.ArtistFilter;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Media;
import com.pelratro.mmc.persistence.model.Model;
import com.pelratro.mmc.persistence.model.Playlist;
import com.pelratro.mmc.persistence.model.Queue;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.player.SongPlayer;
import com.pelratro.mmc.synchronize.request.CoverRequest;
import com.pelratro.mmc.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the app-event listener and as the completion callback for the asynchronous cover and
 * file loaders, so replies for slow requests come out of the finished methods rather than
 * parseMessage.
 */
public class ConnectorService extends Service implements EventListener, CoverLoaderListener, FileLoaderListener{

	private static final String TAG = ConnectorService.class.getSimpleName();

	/**
	 * Bundle key that holds the JSON text, both in incoming requests and in outgoing replies.
	 */
	private static final String DATA = "data";
	/**
	 * The provider is looked up by this package name, and bound through an intent whose action is
	 * this package name plus the service class path.
	 */
	private static final String PROVIDER_PACKAGE_NAME = "com.pelratro.mmc.gear";
	private static final String PROVIDER_SERVICE_NAME = PROVIDER_PACKAGE_NAME + ".provider.ConnectorService";

	/**
	 * Type tags put into file replies so the watch can tell an audio file reply from a cover image
	 * reply.
	 */
	public static final String FILE_MESSAGE_TYPE = "FILE_MESSAGE_TYPE";
	public static final String COVER_MESSAGE_TYPE = "COVER_MESSAGE_TYPE";

	public static final int TYPE_CONNECTION_STATUS = 0;
	public static final int TYPE_ERROR = 1;

	private final IBinder binder = new LocalBinder();
	private final Messenger messenger = new Messenger(new IncomingHandler(this));
	private Messenger messengerProvider;
	private boolean bound = false;
	private User user;
	/**
	 * Values of Message.what: register and unregister come from the provider and set or clear the
	 * reply channel, MSG_TO_PROVIDER tags every outgoing reply, and MSG_TO_APPLICATION tags
	 * incoming requests.
	 */
	private static final int MSG_REGISTER_CLIENT = 1;
	private static final int MSG_UNREGISTER_CLIENT = 2;
	private static final int MSG_TO_PROVIDER = 3;
	private static final int MSG_TO_APPLICATION = 4;
	
	// Method names
	private static final String PLAY_PAUSE_METHOD = "playPause";
	/**
	 * Values of the request's "method" field, each matched with equals in parseMessage; names are
	 * case-sensitive.
	 */
	private static final String CHANGE_VOLUME_METHOD = "changeVolume";
	private static final String SEEK_METHOD = "seek";
	private static final String GET_CURRENT_PLAYER_TIME_METHOD = "getCurrentPlayerTime";
	private static final String GET_CURRENT_VOLUME_METHOD = "getCurrentVolume";
	private static final String GET_PLAYER_STATUS_METHOD = "getPlayerStatus";
	private static final String GET_STATISTICS = "getStatistics";
	private static final String GET_FILE_METHOD = "getFile";
	private static final String GET_ALBUM_COVER_METHOD = "getAlbumCover";
	private static final String GET_ARTIST_COVER_METHOD = "getArtistCover";
	private static final String LIST_TRACKS_METHOD = "listTracks";
	private static final String LIST_ARTISTS_METHOD = "listArtists";
	private static final String LIST_ALBUMS_METHOD = "listAlbums";
	private static final String LIST_PLAYLISTS_METHOD = "listPlaylists";
	private static final String LIST_TRACKS_BY_ARTIST_METHOD = "listTracksByArtist";
	private static final String GET_ALBUM_DETAILS_METHOD = "getAlbumDetails";
	private static final String GET_ARTIST_DETAILS_METHOD = "getArtistDetails";
	private static final String GET_PLAYLIST_DETAILS_METHOD = "getPlaylistDetails";
	private static final String GET_TRACK_BY_ID_METHOD = "getTrackById";
	private static final String CHECK_IF_TIMESTAMP_NEWER_METHOD = "checkIfTimestampNewer";
	private static final String IS_USER_LOGGED_IN = "isUserLoggedIn";
	private static final String SYNC_QUEUE_FROM_GEAR_METHOD = "syncQueueFromGear";
	private static final String PLAY_NEXT_METHOD = "playNext";
	private static final String PLAY_PREVIOUS_METHOD = "playPrevious";
	private static final String PLAY_OFFSET_METHOD = "playOffset";
	private static final String GET_QUEUE_CONTENT_METHOD = "getQueueContent";
	private static final String PLAY_TRACK_METHOD = "playTrack";
	private static final String PLAY_ALL_TRACKS_METHOD = "playAllTracks";	
	private static final String PLAY_ALBUM_METHOD = "playAlbum";	
	private static final String PLAY_ALL_ALBUMS_METHOD = "playAllAlbums";	
	private static final String PLAY_ARTIST_METHOD = "playArtist";	
	private static final String PLAY_ALL_ARTISTS_METHOD = "playAllArtists";	
	private static final String PLAY_PLAYLIST_METHOD = "playPlaylist";	
	private static final String PLAY_ALL_PLAYLISTS_METHOD = "playAllPlaylists";	
	
		
	/**
	 * Default cover width and height when a request gives no "w" or "h", and also the bound used
	 * when decoding a cover before it is rescaled.
	 */
	private static final int COVER_SIZE = 320;
	
	/**
	 * Registering in the constructor means app events reach onEvent as soon as the instance
	 * exists, before onCreate runs and whether or not the provider is installed.
	 */
	public ConnectorService() {
		
		MyMusicCloud.getInstance().setEventListener(this);
		
	}

	/**
	 * The player's event listener is set and the bind is attempted only when the provider package
	 * is present; otherwise the service stays idle until a start command.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		boolean isProviderInstalled = isProviderInstalled();
		
		if (isProviderInstalled) {
			
			MediaManager.getInstance().setEventListener(this);
			bindToProvider(getApplicationContext()); // Bind to the service
			
		}
	}

	/**
	 * A start command retries the bind while no connection is up, and START_STICKY asks the system
	 * to recreate the service after it is killed.
	 */
	@Override 
	public int onStartCommand (Intent intent, int flags, int startId){
				
		if (!bound){
			
			bindToProvider(getApplicationContext());
			
		}
		
		return START_STICKY;
	}
	
	/**
	 * Unbinding only when bound avoids calling unbindService for a connection that never
	 * completed.
	 */
	@Override
	public void onDestroy() {
		
		if (bound) {
		
			unbindFromProvider(getApplicationContext()); // Unbind from the service

		}
	
		super.onDestroy();

	}

	/**
	 * Lets in-process clients that bind get the service instance directly.
	 */
	public class LocalBinder extends Binder {
		public ConnectorService getService() {
			return ConnectorService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Holds the service through a weak reference, so a queued message does not keep a destroyed
	 * service reachable; if it has been collected, the message is simply dropped.
	 */
	static class IncomingHandler extends Handler {

		private final WeakReference<ConnectorService> service;

		IncomingHandler(ConnectorService service) {
			this.service = new WeakReference<ConnectorService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
		
			ConnectorService service = this.service.get();
			
			if (service != null) {
				
				service.handleMessage(msg);
			
			}
		
		}

	}

	/**
	 * Dispatches on Message.what: register stores the provider's replyTo as the reply channel,
	 * unregister clears it, request messages go to parseMessage, and any other code is ignored.
	 */
	public void handleMessage(Message msg) {

		switch (msg.what) {
		
		case MSG_REGISTER_CLIENT:

			messengerProvider = msg.replyTo;
		
			break;
		
		case MSG_UNREGISTER_CLIENT:

			messengerProvider = null;

			break;
		
		case MSG_TO_APPLICATION:
			
			parseMessage(msg);
			
			break;

		}
	}

	/**
	 * Reads the JSON request from the bundle and checks that the user is authenticated. It then
	 * runs the branch named by "method" and sends one reply carrying the caller's callbackId. A
	 * missing required parameter or malformed JSON raises JSONException, which ends processing
	 * with no reply.
	 */
	public void parseMessage(Message message) {
		
		Bundle bundle = message.getData();
		String data = bundle.getString(DATA);
				
		try {			
						
			// The user is fetched once and cached; while no user row exists every request gets the
			// "not logged in" reply.
			if (user == null) {

				user = (User) GenericDAO.getInstance().getUniqueResult(User.class, true);

			}

			// Set by the branches that move the queue position, so a separate queue-updated event
			// follows their reply.
			boolean sendQueueUpdateEvent = false;

			if (data != null) {

				JSONObject jsonObject = new JSONObject(data);

				String method = null;

				// With no "method" field the request falls through to the not-logged-in reply
				// below, even for an authenticated user.
				if (!jsonObject.isNull("method")) {

					method = jsonObject.getString("method");

				}
				
				String dataJSON = "";
				String callbackID = "";
				
				// The watch echoes this id to match replies to requests; file requests also use it
				// as the staged file's base name.
				if (!jsonObject.isNull("callbackId")) {

					callbackID = jsonObject.getString("callbackId");

				}
				
				if (user != null && user.isAuthenticated() && method != null) {	
					
					// An absent "parameters" leaves an empty object, so optional lookups below
					// fall back to their defaults.
					JSONObject parameters = new JSONObject();
					
					if (!jsonObject.isNull("parameters")) {
						
						parameters = jsonObject.getJSONObject("parameters");
						
					}
					
					// The four list branches share defaults when a key is missing or null:
					// maxResults 0, firstResult 0 and apiLevel 1; e.g.
					// {"firstResult":20,"maxResults":10} asks the builder for ten rows starting at
					// row 20.
					if (method.equals(LIST_TRACKS_METHOD)) {
						
						int maxResults = 0;
						int firstResult = 0;
						int apiLevel = 1;
						
						if (!parameters.isNull("maxResults")) {
							maxResults =  parameters.getInt("maxResults");
						}
						
						if (!parameters.isNull("firstResult")) {
							firstResult =  parameters.getInt("firstResult");
						}
						
						if (!parameters.isNull("apiLevel")) {
							apiLevel =  parameters.getInt("apiLevel");
						}
						
						dataJSON = JSONBuilder.buildListTracksForGearWatch(callbackID, firstResult, maxResults, apiLevel).toString();
						
					}else if (method.equals(LIST_ALBUMS_METHOD)) {
						
						int maxResults = 0;
						int firstResult = 0;
						int apiLevel = 1;
						
						if (!parameters.isNull("maxResults")) {
							maxResults =  parameters.getInt("maxResults");
						}
						
						if (!parameters.isNull("firstResult")) {
							firstResult =  parameters.getInt("firstResult");
						}
						
						if (!parameters.isNull("apiLevel")) {
							apiLevel =  parameters.getInt("apiLevel");
						}
						
						dataJSON = JSONBuilder.buildListAlbumsForGearWatch(callbackID, firstResult, maxResults, apiLevel).toString();
						
					}else if (method.equals(LIST_ARTISTS_METHOD)) {
						
						int maxResults = 0;
						int firstResult = 0;
						int apiLevel = 1;
						
						if (!parameters.isNull("maxResults")) {
							maxResults =  parameters.getInt("maxResults");
						}
						
						if (!parameters.isNull("firstResult")) {
							firstResult =  parameters.getInt("firstResult");
						}
						
						if (!parameters.isNull("apiLevel")) {
							apiLevel =  parameters.getInt("apiLevel");
						}
						
						dataJSON = JSONBuilder.buildListArtistsForGearWatch(callbackID, firstResult, maxResults, apiLevel).toString();
						
					}else if (method.equals(LIST_PLAYLISTS_METHOD)) {
						
						int maxResults = 0;
						int firstResult = 0;
						int apiLevel = 1;
						
						if (!parameters.isNull("maxResults")) {
							maxResults =  parameters.getInt("maxResults");
						}
						
						if (!parameters.isNull("firstResult")) {
							firstResult =  parameters.getInt("firstResult");
						}
						
						if (!parameters.isNull("apiLevel")) {
							apiLevel =  parameters.getInt("apiLevel");
						}
						
						dataJSON = JSONBuilder.buildListPlaylistsForGearWatch(callbackID, firstResult, maxResults, apiLevel).toString();
						
					}						
					else if (method.equals(GET_ALBUM_DETAILS_METHOD)) {
						
						// getString throws when "albumId" is absent, so a detail request without
						// its id gets no reply at all.
						String albumID =  parameters.getString("albumId");
						
						dataJSON = JSONBuilder.buildAlbumDetailsForGearWatch(albumID, callbackID).toString();
						
					}
					else if (method.equals(GET_ARTIST_DETAILS_METHOD)) {
						
						String artistID =  parameters.getString("artistId");
						
						dataJSON = JSONBuilder.buildArtistDetailsForGearWatch(artistID, callbackID).toString();
						
					}else if (method.equals(GET_PLAYLIST_DETAILS_METHOD)) {
						
						String playlistID =  parameters.getString("playlistId");
						
						dataJSON = JSONBuilder.buildPlaylistDetailsForGearWatch(playlistID, callbackID).toString();
						
					}else if (method.equals(LIST_TRACKS_BY_ARTIST_METHOD)) {
						
						String artistID =  parameters.getString("artistId");
						
						dataJSON = JSONBuilder.buildTracksByArtistForGearWatch(artistID, callbackID).toString();
						
					}else if (method.equals(GET_TRACK_BY_ID_METHOD)) {
						
						String trackID =  parameters.getString("trackId");
						
						dataJSON = JSONBuilder.buildTrackObjectForGearWatch(trackID, callbackID).toString();
						
					}else if (method.equals(CHECK_IF_TIMESTAMP_NEWER_METHOD)) {
						
						long timestamp =  parameters.getLong("timestamp");
						
						dataJSON = JSONBuilder.buildTimestampCheckObjectForGearWatch(timestamp, callbackID).toString();
						
					}else if (method.equals(GET_STATISTICS)) {
						
						dataJSON = JSONBuilder.buildStatisticsObjectForGearWatch(callbackID).toString();
						
					}else if (method.equals(IS_USER_LOGGED_IN)) {
						
						dataJSON = JSONBuilder.buildUserLoggedInObjectForGearWatch(callbackID, true).toString();
						
					}else if (method.equals(SYNC_QUEUE_FROM_GEAR_METHOD)) {
						
						// Unlike the other branches this reads "parameters" straight from the
						// request, so a request without it throws and no reply is sent.
						JSONObject parametersJSON = jsonObject.getJSONObject("parameters");
						
						dataJSON = JSONParser.parseQueueForGearWatch(parametersJSON, callbackID).toString();
						
					}else if (method.equals(PLAY_NEXT_METHOD)) {
						
						// Moves the queue, then answers with the player status, and the flag adds
						// a queue-updated event after that reply.
						MediaManager.getInstance().playNextSongInQueue();
						
						dataJSON = JSONBuilder.buildStatusObjectForGearWatch(callbackID).toString();
						sendQueueUpdateEvent = true;
						
					}else if (method.equals(PLAY_PREVIOUS_METHOD)) {
						
						MediaManager.getInstance().playPreviousSongInQueue();
						
						dataJSON = JSONBuilder.buildStatusObjectForGearWatch(callbackID).toString();
						sendQueueUpdateEvent = true;
						
					}else if (method.equals(PLAY_PAUSE_METHOD)) {
						
						// Taps are ignored while the player is buffering, but the current status
						// is still returned.
						if (!SongPlayer.getInstance().isBuffering()) {
							
							// Restart the current track when it has played to the end
							if (SongPlayer.getInstance().getAudioTime() != 0 && (SongPlayer.getInstance().getAudioTimeInSeconds() == SongPlayer.getInstance().getAudioDuration())) {

								MediaManager.getInstance().playOffset(MyMusicCloud.getInstance().getQueue().getCurrentPosition());
								
							} else {
								
								// Example: a queue at position -1 or a live player object toggles
								// the paused flag, while position 2 with no player starts playback
								// of queue entry 2.
								Queue queue = MyMusicCloud.getInstance().getQueue();

								if (SongPlayer.getInstance().getPlayer() != null || queue.getCurrentPosition() <= -1) {

									SongPlayer.getInstance().setPaused(!SongPlayer.getInstance().isPaused());	
									// Stores the new paused state as the previous state as well,
									// so both flags agree after a toggle from the watch.
									SongPlayer.getInstance().setPreviousPausedState(SongPlayer.getInstance().isPaused());

								} else {

									MediaManager.getInstance().playOffset(queue.getCurrentPosition());

								}
								
							}
							
						}
						
						dataJSON = JSONBuilder.buildStatusObjectForGearWatch(callbackID).toString();
						
					}else if (method.equals(SEEK_METHOD)) {
						
						// A seek is skipped while the player is downloading; otherwise "seconds"
						// is scaled by 1000, so 90 becomes 90000 for setAudioTime.
						if (!SongPlayer.getInstance().isDownloading()) {
						
							int seconds = parameters.getInt("seconds");
							SongPlayer.getInstance().setAudioTime(seconds * 1000);
							
							if (SongPlayer.getInstance().isPaused()) {
								
								SongPlayer.getInstance().setPaused(true);
							}
							
						}
						
						dataJSON = JSONBuilder.buildStatusObjectForGearWatch(callbackID).toString();
						
					}else if (method.equals(GET_CURRENT_PLAYER_TIME_METHOD)) {
						
						dataJSON = JSONBuilder.buildPlayerTimeObjectForGearWatch(callbackID).toString();
						
					}else if (method.equals(GET_CURRENT_VOLUME_METHOD)) {
						
						dataJSON = JSONBuilder.buildVolumeObjectForGearWatch(callbackID).toString();
						
					}else if (method.equals(CHANGE_VOLUME_METHOD)) {
						
						// The volume value goes to the player unchanged, with no range check here.
						int volume = parameters.getInt("volume");
						SongPlayer.getInstance().setVolume(volume);
						
						dataJSON = JSONBuilder.buildStatusObjectForGearWatch(callbackID).toString();
						
					}else if (method.equals(GET_PLAYER_STATUS_METHOD)) {
						
						dataJSON = JSONBuilder.buildPlayerStatusObjectForGearWatch(callbackID).toString();
						
					}else if (method.equals(PLAY_OFFSET_METHOD)) {
						
						// The watch's offset is one higher than the queue index given to
						// playOffset: offset 3 plays queue index 2.
						int playOffset = parameters.getInt("offset");
						MediaManager.getInstance().playOffset(playOffset - 1);
						
						dataJSON = JSONBuilder.buildStatusObjectForGearWatch(callbackID).toString();
						sendQueueUpdateEvent = true;
						
					}else if (method.equals(GET_FILE_METHOD) && !isPlainFileName(callbackID.concat(".mp3"))) {
						
						dataJSON = JSONBuilder.buildFileObjectForGearWatch(callbackID, FILE_MESSAGE_TYPE, null).toString();
						
					}else if (method.equals(GET_FILE_METHOD)) {
						
						// Looks the track up by "id" and builds the watch-side target path from
						// the callbackId plus ".mp3".
						GenericDAO dao = GenericDAO.getInstance();						
						Audio audio = (Audio) dao.getById(new Audio(parameters.getString("id")), true);
						
						String gearUri = FileUtils.getGearMediaUri(callbackID.concat(".mp3"));
						
						if (!FileUtils.isFileExist(audio)) {
							
							// A track not yet on the device is fetched by FileLoader, whose
							// finished callback sends the reply later; a local track goes straight
							// to that same callback.
							new FileLoader(callbackID, audio, gearUri, this).execute();
						
						} else {
							
							finished(callbackID, audio, gearUri, false, true);
							
						}
						
					}else if ((method.equals(GET_ALBUM_COVER_METHOD) || method.equals(GET_ARTIST_COVER_METHOD)) && !isPlainFileName(callbackID + ".jpg")) {
						
						// Same bare-name rule as for audio files, checked on callbackId plus
						// ".jpg"; a rejected id gets a cover reply with no path.
						dataJSON = JSONBuilder.buildFileObjectForGearWatch(callbackID, COVER_MESSAGE_TYPE, null).toString();
						
					}else if (method.equals(GET_ALBUM_COVER_METHOD) || method.equals(GET_ARTIST_COVER_METHOD)) {
						
						// The staged cover lives at the root of external storage, named after the
						// callbackId, so a repeated request with the same id reuses the existing
						// file.
						String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + callbackID + ".jpg";
						
						if (!new File(filePath).exists()) {
						
							Model model = null;
							CoverRequest.Type coverType = null;
							
							if (method.equals(GET_ALBUM_COVER_METHOD)) {
								
								model = new Album(parameters.getString("id"));
								coverType = CoverRequest.Type.ALBUM;
								
							} else if (method.equals(GET_ARTIST_COVER_METHOD)) {
								
								model = new Artist(parameters.getString("id"));
								coverType = CoverRequest.Type.ARTIST;
								
							}
							
							// Each side is 320 unless "w" or "h" is given; {"w":200} yields 200 by
							// 320.
							int width = COVER_SIZE;
							int height = COVER_SIZE;
							
							if (!parameters.isNull("w")) {			
								width = parameters.getInt("w");
							}
							
							if (!parameters.isNull("h")) {			
								height = parameters.getInt("h");
							}
				
							// A missing cover at this size is fetched by CoverLoader, with the
							// width as its size argument; a cached one is copied and scaled at
							// once through the finished callback.
							if (!FileUtils.isCoverExist(model, width, height)) {								

								new CoverLoader(callbackID, model, width, coverType, filePath, this).execute();			
						
							} else {
							
								finished(callbackID, model, filePath, width, height, false);							
							
							}
							
						} else if (new File(filePath).exists()) {
							
							// The file is already staged, so its path is returned right away
							// without copying again.
							dataJSON = JSONBuilder.buildFileObjectForGearWatch(callbackID, COVER_MESSAGE_TYPE, filePath).toString();
							
						}
						
					}else if (method.equals(PLAY_TRACK_METHOD)) {
						
						// Plays a single track looked up by "trackId" and answers with the player
						// status.
						String trackId = parameters.getString("trackId");
						GenericDAO dao = GenericDAO.getInstance();
						Audio audio = (Audio) dao.getById(new Audio(trackId), true);		
						MediaManager.getInstance().playTrack(audio);
						
						dataJSON = JSONBuilder.buildStatusObjectForGearWatch(callbackID).toString();
						
					}else if (method.equals(PLAY_ALL_TRACKS_METHOD)) {
						
						GenericDAO dao = GenericDAO.getInstance();
						// Every Audio row is passed to the queue in the order getAll returns them.
						List<ListModel> audio =  dao.getAll(Audio.class);	
						MediaManager.getInstance().addToQueue(audio, false, true);
						
						dataJSON = JSONBuilder.buildStatusObjectForGearWatch(callbackID).toString();
						
					}else if (method.equals(PLAY_ALBUM_METHOD)) {
						
						String albumId = parameters.getString("albumId");
						GenericDAO dao = GenericDAO.getInstance();
						List<ListModel> audio =  dao.search(Audio.class, new AlbumFilter(new Album(albumId)), true);	
						MediaManager.getInstance().addToQueue(audio, false, true);
						
						dataJSON = JSONBuilder.buildStatusObjectForGearWatch(callbackID).toString();
						
					}else if (method.equals(PLAY_ALL_ALBUMS_METHOD)) {						
						
						// Tracks are gathered album by album, so the queue keeps the order of
						// albums from getAll and, within each, the order of the album search.
						GenericDAO dao = GenericDAO.getInstance();
						List<ListModel> audio = new ArrayList<ListModel>();
						List<ListModel> albums =  dao.getAll(Album.class);	

						for(ListModel m : albums) {
							
							Album album = (Album) m;
							List<ListModel> l = dao.search(Audio.class, new AlbumFilter(album), true);
							audio.addAll(l);
							
						}
						
						MediaManager.getInstance().addToQueue(audio, false, true);
						
						dataJSON = JSONBuilder.buildStatusObjectForGearWatch(callbackID).toString();
						
					}else if (method.equals(PLAY_ARTIST_METHOD)) {
						
						String artistId = parameters.getString("artistId");
						GenericDAO dao = GenericDAO.getInstance();
						List<ListModel> audio =  dao.search(Audio.class, new ArtistFilter(new Artist(artistId)), true);	
						MediaManager.getInstance().addToQueue(audio, false, true);
						
						dataJSON = JSONBuilder.buildStatusObjectForGearWatch(callbackID).toString();
						
					}else if (method.equals(PLAY_ALL_ARTISTS_METHOD)) {						
						
						GenericDAO dao = GenericDAO.getInstance();
						// Same gathering as for albums, but per artist, through ArtistFilter.
						List<ListModel> audio = new ArrayList<ListModel>();
						List<ListModel> artists = dao.getAll(Artist.class);	

						for(ListModel m : artists) {
							
							Artist artist = (Artist) m;
							List<ListModel> l = dao.search(Audio.class, new ArtistFilter(artist), true);
							audio.addAll(l);
							
						}
						
						MediaManager.getInstance().addToQueue(audio, false, true);
						
						dataJSON = JSONBuilder.buildStatusObjectForGearWatch(callbackID).toString();
						
					}else if (method.equals(PLAY_PLAYLIST_METHOD)) {
						
						String playlistId = parameters.getString("playlistId");
						GenericDAO dao = GenericDAO.getInstance();						
						// The playlist is loaded by "playlistId" and its tracks are queued in
						// playlist order.
						Playlist playlist = (Playlist) dao.getById(new Playlist(playlistId), false);
						
						MediaManager.getInstance().addToQueue(playlist.getAudios(), false, true);
						
						dataJSON = JSONBuilder.buildStatusObjectForGearWatch(callbackID).toString();
						
					}else if (method.equals(PLAY_ALL_PLAYLISTS_METHOD)) {						
						
						GenericDAO dao = GenericDAO.getInstance();
						List<ListModel> audio = new ArrayList<ListModel>();

						// Tracks of all playlists are appended one playlist after another; a track
						// in two playlists appears twice.
						for(Model m : dao.getAll(Playlist.class, false)) {
							
							Playlist playlist = (Playlist) m;
							audio.addAll(playlist.getAudios());
							
						}
						
						MediaManager.getInstance().addToQueue(audio, false, true);
						
						dataJSON = JSONBuilder.buildStatusObjectForGearWatch(callbackID).toString();
						
					}else if (method.equals(GET_QUEUE_CONTENT_METHOD)) {
						
						Queue queue = MyMusicCloud.getInstance().getQueue();
						// Replies with the whole current queue from the app singleton.
						dataJSON = JSONBuilder.buildQueueObjectForGearWatch(queue, callbackID).toString();
						
					}				
					
					// The reply goes out before any queue-updated event, so the watch gets its
					// callback answer first.
					if (dataJSON != null) {
					
						sendMessage(dataJSON);
						
					}
					
					if (sendQueueUpdateEvent) {
						
						sendMessage(JSONBuilder.buildQueueUpdatedObjectForGearWatch().toString());
					
					}
					
				}else{
					
					// Unauthenticated users and requests without a method get this reply, still
					// tagged with the callbackId when there is one.
					String result = JSONBuilder.buildUserLoggedInObjectForGearWatch(callbackID, false).toString();
					
					if (result != null) {

						sendMessage(result);
					
					}
					
				}
				
			}

		} catch (JSONException e) {

		}

	}
	
	/**
	 * Wraps a JSON string under the "data" key in a MSG_TO_PROVIDER message; delivery is attempted
	 * once, with no retry.
	 */
	public void sendMessage(String message) {
		
		Bundle bundle = new Bundle(1);
		bundle.putString(DATA, message);
								
		Message msg = Message.obtain(null, MSG_TO_PROVIDER, 0, 0);
		msg.setData(bundle);
						
		sendMessageToProvider(msg);
		
	}
	
	/**
	 * Binds through an intent built from the provider action string; BIND_AUTO_CREATE starts the
	 * provider if it is not running.
	 */
	private void bindToProvider(Context context) {
		
		Intent intent = new Intent(PROVIDER_SERVICE_NAME);		
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		
	}
	
	private void unbindFromProvider(Context context) {
		
		context.unbindService(connection);
		
	}
	
	/**
	 * Tracks the provider binding: on connect it stores a Messenger for the provider and registers
	 * this service's messenger as its reply target; on disconnect it clears both the Messenger and
	 * the bound flag.
	 */
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

			messengerProvider = null;			
			bound = false;
			
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			messengerProvider = new Messenger(service);							

			// The register message carries replyTo so the provider can send requests back to this
			// service's IncomingHandler.
			Message msg = Message.obtain(null, MSG_REGISTER_CLIENT, 0, 0);
			msg.replyTo = messenger;
			
			try {

				messengerProvider.send(msg);

			} catch (RemoteException e) {

				e.printStackTrace();
			}

			// Set even when the register send threw, so onStartCommand will not try to bind again.
			bound = true;		
			
		}

	};
	
	/**
	 * Returns false without sending while no provider Messenger is held, and also when the send
	 * raises RemoteException.
	 */
	private boolean sendMessageToProvider(Message msg){

		boolean sent = false;

		if (messengerProvider != null) {

			try {
			
				messengerProvider.send(msg);
				sent = true;

			} catch (RemoteException e) {

				e.printStackTrace();

			}

		}

		return sent;

	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, which leaves the result
	 * false.
	 */
	private boolean isProviderInstalled() {
		
		PackageManager pm = getPackageManager();		
		boolean found = false;
		
		try {
			
			pm.getPackageInfo(PROVIDER_PACKAGE_NAME, PackageManager.GET_SERVICES);
			found = true;
			
		} catch(PackageManager.NameNotFoundException e) {			
			
		}
		
		return found;
		
	}	

	/**
	 * True only for a non-empty name that File.getName leaves unchanged, meaning it holds no
	 * directory part.
	 */
	private static boolean isPlainFileName(String name) {
		
		return name.length() > 0 && new File(name).getName().equals(name);
		
	}

	/**
	 * Decodes the staged file bounded by COVER_SIZE, scales it to exactly w by h and writes it
	 * back over the same path as a JPEG at quality 100; a failed decode leaves the file as it was.
	 */
	private void downscaleImage(String path, int w, int h) {
		
		Bitmap bitmap = Utils.decodeFile(path, COVER_SIZE, COVER_SIZE);
		
		if (bitmap != null) {
			
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
			
			if (scaledBitmap != null) {
				
				try {
					
					FileOutputStream out = new FileOutputStream(path);					
					scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					
					out.close();
					
				} catch (Exception e) {}
				
			}
			
		}
		
	}
	
	//---------------------------------------
	// EventListener
	//---------------------------------------
	
	@Override
	public void onEvent(EventType type) {
		
		// Only queue updates and logout are forwarded to the watch; every other event type is
		// ignored.
		switch (type) {
		
		case QUEUE_UPDATED :
			
			sendMessage(JSONBuilder.buildQueueUpdatedObjectForGearWatch().toString());
			
			break;
			
		case LOGOUT :			
		
			sendMessage(JSONBuilder.buildLogoutObjectForGearWatch().toString());
			
			break;
			
		default:			
			
			break;
		
		}	
		
	}
	
	//---------------------------------------
	// CoverLoaderListener
	//---------------------------------------
	
	@Override
	public void finished(String callbackID, Model model, String filePath, int width, int height, boolean error) {
		
		// Callback from CoverLoader, also called directly when the cover is already cached.
		// Success copies the cached cover to the staged path, scales it and replies with that
		// path; failure replies with no path.
		if (!error) {
			
			try {
												
				// Copies the whole cached cover for the requested size to the staged path in one
				// channel transfer.
				FileInputStream in = new FileInputStream(FileUtils.getCoverUri(model, width, height));
				FileOutputStream out = new FileOutputStream(filePath);
				FileChannel inChannel = in.getChannel();
				FileChannel outChannel = out.getChannel();
	
				inChannel.transferTo(0, inChannel.size(), outChannel);				
						
				in.close();
				out.close();
				
				// Scaling runs after the copy so the watch receives exactly the requested width
				// and height.
				downscaleImage(filePath, width, height);
				
			} catch (Exception e) {
				
			}
			
			// The reply is sent only if the staged file exists; if the copy failed before creating
			// it, no reply goes out.
			if (new File(filePath).exists()) {

				String dataJSON = JSONBuilder.buildFileObjectForGearWatch(callbackID, COVER_MESSAGE_TYPE, filePath).toString();

				sendMessage(dataJSON);
			
			}
						
		} else {
							
			// On loader error the watch still gets a cover reply, with a null path.
			String dataJSON = JSONBuilder.buildFileObjectForGearWatch(callbackID, COVER_MESSAGE_TYPE, null).toString();

			sendMessage(dataJSON);
			
		}
		
	}

	//---------------------------------------
	// FileLoaderListener
	//---------------------------------------
	
	@Override
	public void finished(String callbackID, Media media, String filePath, boolean error, boolean downloadable) {
		
		// Callback from FileLoader, also called directly for a local track with error false and
		// downloadable true. There are three outcomes: copy and reply with the path, a
		// not-downloadable reply, or a reply with a null path for a failed download.
		if (!error && downloadable) {
															
			try {
									
				// Copies the local media file to the watch-side path in one channel transfer.
				FileInputStream in = new FileInputStream(FileUtils.getMediaUri(media));
				FileOutputStream out = new FileOutputStream(filePath);
				FileChannel inChannel = in.getChannel();
				FileChannel outChannel = out.getChannel();
	
				inChannel.transferTo(0, inChannel.size(), outChannel);				
						
				in.close();
				out.close();
				
			} catch (Exception e) {
				
			}
			
			// As with covers, no reply is sent when the copy left no file at the target path.
			if (new File(filePath).exists()) {

				String dataJSON = JSONBuilder.buildFileObjectForGearWatch(callbackID, FILE_MESSAGE_TYPE, filePath).toString();

				sendMessage(dataJSON);
			
			}
						
		} else if (!downloadable) {
							
			// A track that cannot be downloaded gets a reply built from the downloadable flag
			// rather than a file path.
			String dataJSON = JSONBuilder.buildFileObjectForGearWatch(callbackID, downloadable).toString();

			sendMessage(dataJSON);
			
		} else {
			
			// Reached only when error is true and the track is downloadable.
			String dataJSON = JSONBuilder.buildFileObjectForGearWatch(callbackID, FILE_MESSAGE_TYPE, null).toString();

			sendMessage(dataJSON);
			
		}
		
	}

}
