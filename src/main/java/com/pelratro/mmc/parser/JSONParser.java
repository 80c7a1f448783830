/*
 * Turns JSON response strings from the server into application state. Most methods parse one
 * response, write its status and text into the shared MyMusicCloud instance, and then update
 * models, write to the SQLite store through GenericDAO, or return a value to the caller. The
 * static parsing flag is raised at the start of most methods and cleared in their finally block or
 * at their end, so isParsing can report work in progress. Library sync goes through
 * parsePaginatedSyncRequest, which opens a database transaction and hands the page to
 * parseCommonData; the playlist, queue, watch-queue and login parsers open their own transactions.
 * Most methods catch JSONException without rethrowing, so callers read the outcome from the stored
 * sync status or from a null or false result.
 */
package com.pelratro.mmc.parser;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelratro.mmc.MediaManager;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.filesystem.FileUtils;
import com.pelratro.mmc.parser.vo.PageResult;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.database.Database;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.Concert;
import com.pelratro.mmc.persistence.model.Configuration;
import com.pelratro.mmc.persistence.model.Device;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Offer;
import com.pelratro.mmc.persistence.model.Playlist;
import com.pelratro.mmc.persistence.model.Queue;
import com.pelratro.mmc.persistence.model.Statistics;
import com.pelratro.mmc.persistence.model.User;
import com.pelratro.mmc.player.SongPlayer;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.adapter.AlbumElement;
import com.pelratro.mmc.view.adapter.StoreElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class JSONParser {
	// A single boolean rather than a count, so overlapping parses share it and whichever one ends
	// first sets it back to false.
	private static boolean parsing;
	// Status strings compared against the server's responseStatus or responseText, or placed in
	// replies such as the one built by parseQueueForGearWatch.
	public static final String SUCCESS = "SUCCESS";
	public static final String ERROR = "ERROR";
	public static final String OK = "OK";
	public static final String SESSION_INVALID = "SESSION_INVALID";
	public static final String QUEUE_UPDATED = "QUEUE_UPDATED";
	public static final String SERVER_QUEUE_NEWER = "SERVER_QUEUE_NEWER";
	public static final String FAILED = "FAILED";
	public static final String USER_ALREADY_TAKEN = "USER_ALREADY_TAKEN";
	public static final String ITEMS_ALREADY_PURCHASED = "ITEMS_ALREADY_PURCHASED";
	public static final String REGISTER_TO_APPLICATION_FIRST = "REGISTER_TO_APPLICATION_FIRST";
	public static final String PROCESSOR_TRANSACTION_NOT_ALLOWED = "PROCESSOR_TRANSACTION_NOT_ALLOWED";
	public static final String INTERNAL_ERROR = "INTERNAL_ERROR";
	public static final String PROCESSOR_PROCESSOR_DECLINED = "PROCESSOR_PROCESSOR_DECLINED";
	public static final String PROCESSOR_DECLINED = "PROCESSOR_DECLINED";
	public static final String PURCHASE_NOT_ALLOWED = "PURCHASE_NOT_ALLOWED";
	public static final String GENERAL_ERROR = "GENERAL_ERROR";
	public static final String NO_RECEPTION = "NO_RECEPTION";
	public static final String NO_SESSION = "NO_SESSION";
	public static final String INVALID_DEVICE_ID = "INVALID_DEVICE_ID";
	
	/**
	 * Returns whether there is a parsing operation currently active
	 * @return <code>true</code>, if there is an active parsing operation in progress, and <code>false</code> otherwise
	 */
	public static boolean isParsing() {
		return parsing;
	}
	
	// Handles the login reply and returns true only when responseStatus is SUCCESS and the body
	// parses. The work runs inside one SQLite transaction: both the success and non-success paths
	// mark it successful, while a JSONException skips that mark, so endTransaction in finally
	// rolls back any table clearing or user save done before the error. The logged-in user object
	// is changed in place, so its fields stay changed in memory even when the transaction rolls
	// back.
	public static boolean parseLoginRequest(String result) {
		boolean success = true;
		SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
		
		try {
			parsing = true;
			db.beginTransaction();
			JSONObject json = new JSONObject(result);
			
			if (!json.isNull("responseStatus")) {
				// The status is stored before any check, so callers can read SESSION_INVALID or
				// another code even when this method returns false.
				MyMusicCloud.getInstance().setSyncStatus(json.getString("responseStatus"));
				
				if (MyMusicCloud.getInstance().getSyncStatus().equals(SUCCESS)) {
					// getString throws when "id" is absent, which makes the whole login count as
					// failed.
					String orphanUserId = json.getString("id");
					User orphanUser = MyMusicCloud.getInstance().getLoggedUser();
					
					// A true facebookRegistered value sets the stored flag and sends one analytics
					// registration event. A false or missing value writes false only when no flag
					// has been stored yet, so an earlier true is kept.
					if (!json.isNull("facebookRegistered")) {
						if (json.getBoolean("facebookRegistered")) {
							MyMusicCloud.getInstance().setBooleanValue("FACEBOOK_REGISTRATION", true);
							String option = "";
							Tracker t = MyMusicCloud.getInstance().getTracker();
							
							// When the user is neither kind, option stays empty and the event is
							// still sent, with an empty action.
							if (Utils.isGoogleUser()) {
								option = "GoogleJoinSuccess";
							} else if (Utils.isFacebookUser()) {
								option = "FacebookJoinSuccess";
							} 
							
							t.send(
									new HitBuilders.EventBuilder()
										.setCategory("Registration")
										.setAction(option)
										.setLabel("GooglePlay")
										.build()
								);
						} else if (!MyMusicCloud.getInstance().containsKey("FACEBOOK_REGISTRATION")) {
							MyMusicCloud.getInstance().setBooleanValue("FACEBOOK_REGISTRATION", false);
						}
					} else if (!MyMusicCloud.getInstance().containsKey("FACEBOOK_REGISTRATION")) {
						MyMusicCloud.getInstance().setBooleanValue("FACEBOOK_REGISTRATION", false);
					}
					
					if (orphanUserId != null) {
						// An empty stored id is treated as a first login; a different non-empty id
						// triggers the table clearing below.
						if (!orphanUser.getId().equals("")) {
							// A different account has logged in, so every cached table is cleared
							// and the previous user's row, library, queue, configuration and
							// statistics do not remain.
							if (!orphanUserId.equals(orphanUser.getId())) {
								GenericDAO.getInstance().deleteAll(Audio.class);
								GenericDAO.getInstance().deleteAll(Audio.class, true, false);
								GenericDAO.getInstance().deleteAll(Audio.class, false, true);
								GenericDAO.getInstance().deleteAll(Artist.class);
								GenericDAO.getInstance().deleteAll(Album.class);
								GenericDAO.getInstance().deleteAll(Playlist.class);
								GenericDAO.getInstance().deleteAll(Queue.class);
								GenericDAO.getInstance().deleteAll(Configuration.class);
								GenericDAO.getInstance().deleteAll(Statistics.class);
								GenericDAO.getInstance().deleteAll(User.class);
							}
						} else {
							orphanUser.setFirstLogin(true);
						}
						
						// In this branch the user takes the server's id, including after the
						// tables were cleared.
						orphanUser.setId(orphanUserId);
					} else {
						orphanUser.setFirstLogin(false);
					}
					
					// Copies the session id held by NetworkManager onto the user, so it is saved
					// with the row below.
					MyMusicCloud.getInstance().getLoggedUser().setJsessionId(NetworkManager.getInstance().getJSessionId());
					orphanUser.setAuthenticated(true);
					orphanUser.setLogout(false);
					// A missing firstName or lastName throws here, after any table clearing, so
					// the rollback in finally undoes that clearing as well.
					orphanUser.setFirstName(json.getString("firstName"));
					orphanUser.setLastName(json.getString("lastName"));
					
					GenericDAO.getInstance().save(orphanUser);
					Tracker t = MyMusicCloud.getInstance().getTracker();
			    	// "&uid" is the analytics user-id field, so later hits from this tracker carry
			    	// the account id.
			    	t.set("&uid", orphanUser.getId());
			    	db.setTransactionSuccessful();
				} else {
					success = false;
					db.setTransactionSuccessful();
				}
			} else {
				success = false;
				db.setTransactionSuccessful();
			}
		} catch (JSONException e) {
			success = false;
		} finally {
			parsing = false;
			db.endTransaction();
		}
		
		return success;
	}
	
    // Replaces the concert list with one built from the "concerts" array. eventTime is read as
    // milliseconds since the epoch, so 0 would be the start of 1970 UTC. A missing field in any
    // entry aborts the whole list and leaves the previous concerts in place.
    public static void parseConcertsRequest(String result) {
    	parsing = true;
    	
    	try {
			JSONObject json = new JSONObject(result);
			JSONArray concerts = json.getJSONArray("concerts");
			List<Concert> concertList = new ArrayList<Concert>();
			
			for (int index = 0; index < concerts.length(); index++) {
				Concert concert = new Concert();
				JSONObject concertJSON = concerts.getJSONObject(index);
				JSONObject venueDetails = concertJSON.getJSONObject("venue");
				
				concert.setEventTime(new Date(concertJSON.getLong("eventTime")));
				concert.setUrl(concertJSON.getString("url"));
				concert.setLocal(venueDetails.getString("name"));
				concert.setCountry(venueDetails.getString("country"));
				concert.setCity(venueDetails.getString("city"));
				concertList.add(concert);
			}
			
			MyMusicCloud.getInstance().setConcerts(concertList);
		} catch (JSONException e) {
		}
		
		parsing = false;
    }
	
	// Stores responseStatus only; a body without it leaves the previous sync status untouched.
	public static void parseClearPlaylistRequest(String result) {
		
		try {
			parsing = true;
			JSONObject json = new JSONObject(result);
			
			if (!json.isNull("responseStatus")) {
				MyMusicCloud.getInstance().setSyncStatus(json.getString("responseStatus"));
			}
		} catch (JSONException e) {
		} finally {
			parsing = false;
		}
	}
	
	// Updates the logged-in user from the account details reply and saves it. Every status other
	// than SESSION_INVALID, error codes included, goes on to read the fields, so an error body
	// without them ends in a caught JSONException. In that case the user is not saved, though
	// fields set before the failure stay on the in-memory object.
	public static void parseUserDetailsRequest(String result) {
		
		try {
			parsing = true;
			JSONObject json = new JSONObject(result);
			
			if (!json.isNull("responseStatus")) {
				MyMusicCloud.getInstance().setSyncStatus(json.getString("responseStatus"));
				
				if (!MyMusicCloud.getInstance().getSyncStatus().equals(SESSION_INVALID)) {
					User user = MyMusicCloud.getInstance().getLoggedUser();
					JSONObject usAux = json.getJSONObject("userStorageStatistics");
					JSONObject csAux = json.getJSONObject("cloudStatistics");
					user.setUsername(json.getString("userName"));
					user.setSpaceUsed(usAux.getLong("spaceUsed"));
					user.setSpaceAllocated(usAux.getLong("spaceAllocated"));
					// Total tracks add the two cloud counters, e.g. 12 REMOVED_FROM_CLOUD plus 40
					// NOT_DELETED gives 52.
					user.setTotalTracks(csAux.getLong("REMOVED_FROM_CLOUD") +
									csAux.getLong("NOT_DELETED"));
	                user.setCountryCode(json.getString("countryCode"));
	                
	                // An absent key gives 0 devices; a key that is present but holds a JSON null
	                // still reaches getLong, which throws.
	                long connectedDevices = json.has("numberOfConnectedDevices") ? 
	                						json.getLong("numberOfConnectedDevices") :
	                							0;
	                
	                user.setNumberOfConnectedDevices(connectedDevices);
	                user.setUserStatus(json.getInt("userStatus"));
	                user.setRegisteredFrom(json.getInt("registeredFrom"));
					
	                MyMusicCloud.getInstance().setPurchaseAllowed(json.getBoolean("purchaseAllowed"));
	                MyMusicCloud.getInstance().setFreeTracksAvailable(json.getBoolean("freeTracksAvailable"));
	                MyMusicCloud.getInstance().setFreeAlbumsAvailable(json.getBoolean("freeAlbumsAvailable"));
					
					// USER_HAS_PLAYED is true only for a present, non-zero
					// lastPlayedTrackContentId; a null, a missing key or 0 all store false.
					if (!json.isNull("lastPlayedTrackContentId")) {
						long id = json.getLong("lastPlayedTrackContentId");
						
						if (id != 0) {
							MyMusicCloud.getInstance().setBooleanValue("USER_HAS_PLAYED", true);
						} else {
							MyMusicCloud.getInstance().setBooleanValue("USER_HAS_PLAYED", false);
						}
					} else {
						MyMusicCloud.getInstance().setBooleanValue("USER_HAS_PLAYED", false);
					}

					GenericDAO.getInstance().save(user);
				}
			}
		} catch (JSONException e) {
		} finally {
			parsing = false;
		}
	}
	
	// Stores the promo result; a non-null newTotal replaces the discounted price on the current
	// unlimited offer.
	public static void parsePromoCodeRequest(String result) {
		
		try {
			parsing = true;
			JSONObject json = new JSONObject(result);
			
			if (!json.isNull("responseStatus")) {
				MyMusicCloud.getInstance().setSyncStatus(json.getString("responseStatus"));
				MyMusicCloud.getInstance().setSyncError(json.getString("responseText"));
				
				if (!json.isNull("newTotal")) {
					// newTotal is read as text and parsed, so "9.99" becomes 9.99. Text that is
					// not a number throws NumberFormatException, which this catch does not handle,
					// though finally still clears the flag.
					MyMusicCloud.getInstance().getUnlimitedOffer().setPriceWithDiscount(Double.parseDouble(json.getString("newTotal")));
				}
			}
		} catch (JSONException e) {
		} finally {
			parsing = false;
		}
	}
	
	// Stores the subscription check's status and text; a missing responseText throws after the
	// status has already been stored.
	public static void parseValidateAndroidSubscriptionRequest(String result) {
		
		try {
			parsing = true;
			JSONObject json = new JSONObject(result);
			
			if (!json.isNull("responseStatus")) {
				MyMusicCloud.getInstance().setSyncStatus(json.getString("responseStatus"));
				MyMusicCloud.getInstance().setSyncError(json.getString("responseText"));
			}
		} catch (JSONException e) {
		} finally {
			parsing = false;
		}
	}
	
	// Reads the saved payment method and the client token from the purchase options reply, then
	// saves the user.
	public static void parsePurchaseOptionsRequest(String result) {
		
		try {
			parsing = true;
			User user = MyMusicCloud.getInstance().getLoggedUser();
			JSONObject json = new JSONObject(result);
			String paymentMethod = json.getString("savedPaymentMethod");
			// getString returns a JSON null as the text "null", so that text is treated as no
			// saved payment method.
			user.setPaymentMethodSaved(paymentMethod == null || paymentMethod.equals("null") ? false : true);
			String clientToken = json.getString("clientToken");
			MyMusicCloud.getInstance().setClientToken(clientToken);
			// The user row is saved only after both fields parse; a missing clientToken leaves the
			// flag set in memory but unsaved.
			GenericDAO.getInstance().save(user);
		} catch (JSONException e) {
		} finally {
			parsing = false;
		}
	}
	
	// Starts a fresh current album element whose title holds the artistName field.
	// parseStoreRequest's getAlbumAndTracks branch fills in whatever element is current at that
	// time, such as this one.
	public static void parseAlbumRequest(String result) {
		
		try {
			parsing = true;
			AlbumElement element = new AlbumElement();
			JSONObject json = new JSONObject(result);
			element.setTitle(json.getString("artistName"));
			MyMusicCloud.getInstance().setCurrentAlbumElement(element);
		} catch (JSONException e) {
		} finally {
			parsing = false;
		}
	}
	
	// Keeps the first offer marked unlimited as the current unlimited offer, taking its currency
	// from the nested country object, then stops scanning. If no offer is unlimited, the previous
	// unlimited offer stays.
	public static void parseAvailableOffersRequest(String result) {
		
		try {
			parsing = true;
			JSONObject json = new JSONObject(result);
			
			if (!json.isNull("responseStatus")) {
				MyMusicCloud.getInstance().setSyncStatus(json.getString("responseStatus"));
				JSONArray offers = json.getJSONObject("availableOffersResp").getJSONArray("offers");
				
				for (int index = 0; index < offers.length(); index++) {
					JSONObject offer = offers.getJSONObject(index);
					boolean unlimited = offer.getBoolean("unlimited");
					
					if (unlimited) {
						Offer o = new Offer();
						o.setId(offer.getInt("id"));
						o.setName(offer.getString("name"));
						o.setPrice(offer.getDouble("price"));
						JSONObject countryAux = offer.getJSONObject("country");
						o.setCurrency(countryAux.getString("currency"));
						
						MyMusicCloud.getInstance().setUnlimitedOffer(o);
						
						break;
					}
				}
			}
		} catch (JSONException e) {
		} finally {
			parsing = false;
		}
	}
	
	// Returns the first offer that is both unlimited and trial-allowed, with its id, name and
	// price but no currency, and does not store it. A non-SUCCESS status, missing offers, no match
	// or a JSONException all give null. The status and text are stored before the check.
	public static Offer parseUnlimitedOfferByGeoIP(String result) {
		
		try {
			JSONObject json = new JSONObject(result);
			String responseStatus = json.getString("responseStatus");
			String responseText = json.getString("responseText");
			MyMusicCloud.getInstance().setSyncStatus(responseStatus);
			MyMusicCloud.getInstance().setSyncError(responseText);
			
			if (responseStatus.equals(SUCCESS)) {
				Offer o = new Offer();
				
				if (!json.isNull("availableOffersResp")) {
					JSONObject temp = json.getJSONObject("availableOffersResp");
					
					if (!temp.isNull("offers")) {
						JSONArray offers = temp.getJSONArray("offers");
						
						for (int index = 0; index < offers.length(); index++) {
							JSONObject offer = offers.getJSONObject(index);
							boolean unlimited = offer.getBoolean("unlimited");
							boolean trialAllowed = offer.getBoolean("trialAllowed");
							
							if (unlimited && trialAllowed) {
								o.setId(offer.getInt("id"));
								o.setName(offer.getString("name"));
								o.setPrice(offer.getDouble("price"));
								
								return o;
							}
						}
					} 
				} 
			} 
		} catch (JSONException e) {
			return null;
		}
		
		return null;
	}
	
	// Stores status, text and transaction id; transactionId must be present, or the method stops
	// after storing the first two.
	public static void parsePurchaseOfferRequest(String result) {
		
		try {
			parsing = true;
			JSONObject json = new JSONObject(result);
			
			if (!json.isNull("responseStatus")) {
				MyMusicCloud.getInstance().setSyncStatus(json.getString("responseStatus"));
				MyMusicCloud.getInstance().setSyncError(json.getString("responseText"));
				MyMusicCloud.getInstance().setTransactionId(json.getString("transactionId"));
			}
		} catch (JSONException e) {
		} finally {
			parsing = false;
		}
	}
	
	// Reads different key names from parsePurchaseOfferRequest, and stores a null or missing
	// transactionId as null instead of failing.
	public static void parsePurchaseContentRequest(String result) {
		
		try {
			parsing = true;
			JSONObject json = new JSONObject(result);
			
			if (!json.isNull("purchaseResponseStatus")) {
				MyMusicCloud.getInstance().setSyncStatus(json.getString("purchaseResponseStatus"));
				MyMusicCloud.getInstance().setSyncError(json.getString("purchaseResponseMessage"));
				MyMusicCloud.getInstance().setTransactionId(json.isNull("transactionId") ? null : json.getString("transactionId"));
			}
		} catch (JSONException e) {
		} finally {
			parsing = false;
		}
	}
	
	// Maps the returned artist ids to artists already stored locally, keeping server order and
	// skipping ids that have no local row, then stores the list as the similar artists. On SUCCESS
	// with no local matches the stored list is empty; other statuses leave it unchanged.
	public static void parseSimilarArtistsRequest(String result) {
		
		try {
			parsing = true;
			List<ListModel> artists = new ArrayList<ListModel>();
			JSONObject json = new JSONObject(result);
			
			if (!json.isNull("responseStatus")) {
				MyMusicCloud.getInstance().setSyncStatus(json.getString("responseStatus"));
				
				if (MyMusicCloud.getInstance().getSyncStatus().equals(SUCCESS)) {
					JSONArray artistArray = json.getJSONArray("artists");
					
					for (int index = 0; index < artistArray.length(); index++) {
						JSONObject artistObject = artistArray.getJSONObject(index);
						Artist a = (Artist) GenericDAO.getInstance().getById(new Artist(artistObject.getString("id")), true);
						
						if (a != null) {
							artists.add(a);
						}
					}
					
					MyMusicCloud.getInstance().setSimilarArtists(artists);
				}
			}
		} catch (JSONException e) {
		} finally {
			parsing = false;
		}
	}
	
	// Same flow as parseSimilarArtistsRequest, applied to album ids and the similar albums list.
	public static void parseSimilarAlbumsRequest(String result) {
		
		try {
			parsing = true;
			List<ListModel> albums = new ArrayList<ListModel>();
			JSONObject json = new JSONObject(result);
			
			if (!json.isNull("responseStatus")) {
				MyMusicCloud.getInstance().setSyncStatus(json.getString("responseStatus"));
				
				if (MyMusicCloud.getInstance().getSyncStatus().equals(SUCCESS)) {
					JSONArray albumArray = json.getJSONArray("albums");
					
					for (int index = 0; index < albumArray.length(); index++) {
						JSONObject albumObject = albumArray.getJSONObject(index);
						Album a = (Album) GenericDAO.getInstance().getById(new Album(albumObject.getString("id")), true);
						
						if (a != null) {
							albums.add(a);
						}
					}
					
					MyMusicCloud.getInstance().setSimilarAlbums(albums);
				}
			}
		} catch (JSONException e) {
		} finally {
			parsing = false;
		}
	}
	
	// Stores the biography text. A JSON null arrives as the text "null" and is replaced by the
	// bio_unavailable string resource; a missing key leaves the previous biography.
	public static void parseBioRequest(String result) {
		parsing = true;
		
		try {
			JSONObject json = new JSONObject(result);
			
			MyMusicCloud.getInstance().setBiography(json.getString("biography"));
			
			if (MyMusicCloud.getInstance().getBiography() != null && MyMusicCloud.getInstance().getBiography().equals("null")) {
				MyMusicCloud.getInstance().setBiography(Utils.getString(R.string.bio_unavailable));
			}
		} catch (JSONException e) {
		}
		
		parsing = false;
	}
	
	// Builds an unsaved playlist from the media ids that match stored tracks, in server order, and
	// keeps it as the smart playlist; ids with no match are dropped.
	public static void parseSmartPlaylistRequest(String result) {
		
		try {
			parsing = true;
			JSONObject json = new JSONObject(result);
			
			if (!json.isNull("responseStatus")) {
				MyMusicCloud.getInstance().setSyncStatus(json.getString("responseStatus"));
				
				if (MyMusicCloud.getInstance().getSyncStatus().equals(SUCCESS)) {
					Playlist playlist = new Playlist();
					JSONArray mediaArray = json.getJSONArray("medias");
					
					for (int index = 0; index < mediaArray.length(); index++) {
						JSONObject media = mediaArray.getJSONObject(index);
						Audio a = (Audio) GenericDAO.getInstance().getById(new Audio(media.getString("id")), true);
						
						if (a != null) {
							playlist.addAudio(a);
						}
					}
					
					MyMusicCloud.getInstance().setSmartPlaylist(playlist);
				}
			}
		} catch (JSONException e) {
		} finally {
			parsing = false;
		}
	}
	
	// Rebuilds the device list from the "devices" array, mapping type and status strings through
	// Device.DeviceType.getType and Device.DeviceStatus.getStatus. A missing field in any device
	// aborts the update, and the previous list stays.
	public static void parseDeviceRequest(String result) {
		
		try {
			parsing = true;
			JSONObject json = new JSONObject(result);
			
			if (!json.isNull("responseStatus")) {
				MyMusicCloud.getInstance().setSyncStatus(json.getString("responseStatus"));
				
				if (MyMusicCloud.getInstance().getSyncStatus().equals(SUCCESS)) {
					JSONArray devices = json.getJSONArray("devices");
					List<Device> devicesList = new ArrayList<Device>();
					
					for (int index = 0; index < devices.length(); index++) {
						JSONObject jobject = devices.getJSONObject(index);
						Device device = new Device();
						device.setId(jobject.getString("deviceId"));
						device.setType(Device.DeviceType.getType(jobject.getString("deviceType")));
						device.setDeviceIdentifier(jobject.getString("deviceIdentifier"));
						device.setDeviceAdded(jobject.getLong("deviceAdded"));
						device.setPlatform(jobject.getString("platform"));
						device.setDownloadAutomatically(jobject.getBoolean("downloadAutomatically"));
					    device.setStatus(Device.DeviceStatus.getStatus(jobject.getString("status")));
					    device.setMatchedTracks(jobject.getInt("matchedTracks"));
					    device.setScannedTracks(jobject.getInt("scannedTracks"));
						devicesList.add(device);
					}
					
					MyMusicCloud.getInstance().setDevices(devicesList);
				}
			}
		} catch (JSONException e) {
		} finally {
			parsing = false;
		}
	}
	
	// Stores responseStatus only, when present.
	public static void parseDeauthorizeDeviceRequest(String result) {
		
		try {
			parsing = true;
			JSONObject json = new JSONObject(result);
			
			if (!json.isNull("responseStatus")) {
				MyMusicCloud.getInstance().setSyncStatus(json.getString("responseStatus"));
			}
		} catch (JSONException e) {
		} finally {
			parsing = false;
		}
	}
	
	// Stores responseStatus only, when present.
	public static void parseDeleteContentRequest(String result) {
		
		try {
			parsing = true;
			JSONObject json = new JSONObject(result);
			
			if (!json.isNull("responseStatus")) {
				MyMusicCloud.getInstance().setSyncStatus(json.getString("responseStatus"));
				MyMusicCloud.getInstance().getSyncStatus().equals(SUCCESS);
			} 
		} catch (JSONException e) {
		} finally {
			parsing = false;
		}
	}
	
	// Returns {id, name} of the created playlist, taken from the "playlists" object, when the
	// status is SUCCESS. A missing or non-SUCCESS status, or a JSONException before both fields
	// are read, returns null. The early returns still pass through finally, so the flag is
	// cleared.
	public static String[] parseNewPlaylistRequest(String result) {
		String[] values = null;
		
		try {
			parsing = true;
			JSONObject json = new JSONObject(result);
			
			if (!json.isNull("responseStatus")) {
				MyMusicCloud.getInstance().setSyncStatus(json.getString("responseStatus"));
				
				if (MyMusicCloud.getInstance().getSyncStatus().equals(SUCCESS)) {
					JSONObject playlist = json.getJSONObject("playlists");
					values = new String[] {playlist.getString("id"), playlist.getString("name")};
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (JSONException e) {
		} finally {
			parsing = false;
		}
		
		return values;
	}
	
	// Stores status and text independently, so a body with only one of them still updates that
	// one.
	public static void parseRegisterRequest(String result) {
		
		try {
			parsing = true;
			JSONObject json = new JSONObject(result);
			
			if (!json.isNull("responseStatus")) {
				MyMusicCloud.getInstance().setSyncStatus(json.getString("responseStatus"));
			} 
			
			if (!json.isNull("responseText")) {
				MyMusicCloud.getInstance().setSyncError(json.getString("responseText"));
			}
		} catch (JSONException e) {
		} finally {
			parsing = false;
		}
	}
	
	// Replaces the play queue with one sent from the watch and returns a reply holding the given
	// callbackId and a content status of SUCCESS or FAILED. The stored queue rows are deleted and
	// the new queue saved inside one transaction, so a failure after the delete rolls the rows
	// back. Tracks are matched by id against stored tracks, and ids with no row are dropped.
	public static JSONObject parseQueueForGearWatch(JSONObject json, String callbackId) {
		JSONObject result = new JSONObject();
		SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
		
		try {
			parsing = true;
			
			// position and timestamp are read before the transaction begins, so a missing one
			// fails without touching the database; that is why finally checks inTransaction before
			// ending it.
			int position = json.getInt("position");
			long timestamp = json.getInt("timestamp");
			
			db.beginTransaction();
			GenericDAO.getInstance().deleteAll(Queue.class);
			Queue originalQueue = MyMusicCloud.getInstance().getQueue();
			// Time since the local queue's timestamp, e.g. a clock of 1,500,000 and a stored
			// 1,400,000 give 100,000.
			long timestampDifference = System.currentTimeMillis() - originalQueue.getTimestamp();
			Queue updatedQueue = new Queue();
			updatedQueue.setCurrentPosition(position);
			// The local and server timestamps carry over from the old queue; only the position,
			// the watch timestamp and the difference are new.
			updatedQueue.setTimestamp(originalQueue.getTimestamp());
			updatedQueue.setTimestampGear(timestamp);
			updatedQueue.setTimestampDifference(timestampDifference);
			updatedQueue.setTimestampServer(originalQueue.getTimestampServer());
			
			if (!json.isNull("content")) {
				JSONArray content = json.getJSONArray("content");
				int total = content.length();
				
				for (int index = 0; index < total; index++) {
					JSONObject audioJSON = content.getJSONObject(index);
					String id = audioJSON.getString("id");
					Audio a = (Audio) GenericDAO.getInstance().getById(new Audio(id), true);
					
					if (a != null) {
						updatedQueue.addAudio(a);
					}
				}
			}
			
			GenericDAO.getInstance().save(updatedQueue);
			MyMusicCloud.getInstance().setQueue(updatedQueue);
			
			if (db.inTransaction()) {
				db.setTransactionSuccessful();
			}
			// Local broadcast so in-process listeners reload the queue, sent after the transaction
			// has been marked successful.
			Intent intent = new Intent("com.pelratro.mmc.queueUpdated");
			LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(intent);
			JSONObject content = new JSONObject();
			content.put("status", SUCCESS);
			result.put("content", content);
			result.put("callbackId", callbackId);
		} catch (Exception e) {
			// Catches every Exception, not just JSON errors, so any failure still yields a FAILED
			// reply. An exception before the successful mark leaves the transaction to be rolled
			// back in finally.
			try {
				JSONObject content = new JSONObject();
				content.put("status", FAILED);
				result.put("content", content);
				result.put("callbackId", callbackId);
			} catch (JSONException e1) {
			}
		} finally {
			parsing = false;
			if (db.inTransaction()) {
				db.endTransaction();
			}
		}
		
		return result;
	}
	
	// Turns a store service reply into rows for a list screen, choosing the JSON shape by
	// serviceName. Returns null for getAlbumAndTracks and on a JSONException, an empty list for
	// getSampleUrl, and otherwise one element per entry, plus a load-more row for the paging
	// services.
	public static List<StoreElement> parseStoreRequest(String serviceName, int pageNumber, String result, String id) {
		List<StoreElement> elements = null;
		
		try {
			parsing = true;
			elements = new ArrayList<StoreElement>();
			
			// This branch updates the current album element in place instead of building rows, so
			// a current album element must already be stored.
			if (serviceName.equals("getAlbumAndTracks")) {
				JSONObject json = new JSONObject(result);
				JSONObject albumJSON = json.getJSONObject("album");
				StoreElement e = MyMusicCloud.getInstance().getCurrentAlbumElement();
				e.setId(albumJSON.getString("id"));
				e.setTitle(albumJSON.getString("name"));
			    e.setSubtitle(albumJSON.getString("artistName"));
			    e.setAvailable(albumJSON.getBoolean("purchasable"));
			    e.setAlbum(true);
			    e.setCurrency(albumJSON.getString("currency"));
			    e.setAlphaCurrency(albumJSON.isNull("alphaCurrency") ? null : albumJSON.getString("alphaCurrency"));
			    e.setPrice(albumJSON.getString("price"));
			    // The album details are kept in the current album element; no list is returned
			    return null;
			} else if (serviceName.equals("getSampleUrl")) {
				JSONObject json = new JSONObject(result);
				String responseStatus = json.getString("responseStatus");
				
				// On SUCCESS, the sample URL in responseText is played at once as a downloadable
				// preview of a track built from the given id; the returned list stays empty.
				if (responseStatus.equals(SUCCESS)) {
					Audio audio = new Audio(id);
					audio.setDownloadable(true);
					audio.setPreview(true);
					String url = json.getString("responseText");
					MediaManager.getInstance().play(audio, url);
				}
			} else if (serviceName.equals("getAlbumMedias")) {
				// This service answers with a bare JSON array rather than an object.
				JSONArray json = new JSONArray(result);
				
				for (int index = 0; index < json.length(); index++) {
					// The cast expects each array entry to be an object; another kind throws
					// ClassCastException, which is not caught here.
					JSONObject currentJSON = (JSONObject) json.get(index);
					StoreElement element = new StoreElement();
					element.setId(currentJSON.getString("id"));
					element.setTitle(currentJSON.getString("name"));
		        	// length comes as text, is parsed to an int, e.g. "215" becomes 215, and is
		        	// then passed to Utils.secondsAsTime; non-numeric text throws
		        	// NumberFormatException.
		        	element.setSubtitle(Utils.secondsAsTime(Integer.parseInt(currentJSON.getString("length"))));
		        	element.setAvailable(currentJSON.getBoolean("purchasable"));
		        	element.setAlbumId(currentJSON.getString("albumId"));
		        	element.setCurrency(currentJSON.getString("currency"));
		        	element.setAlphaCurrency(currentJSON.isNull("alphaCurrency") ? null : currentJSON.getString("alphaCurrency"));
		        	element.setPrice(currentJSON.getString("price"));
					elements.add(element);
				}
			} else if (serviceName.equals("getArtistDetails")) {
				JSONObject json = new JSONObject(result);
				JSONArray jsonArray = json.getJSONArray("elements");
				
				for (int index = 0; index < jsonArray.length(); index++) {
					JSONObject currentJSON = (JSONObject) jsonArray.get(index);
					StoreElement element = new StoreElement();
					element.setId(currentJSON.getString("id"));
					element.setTitle(currentJSON.getString("name"));
		        	element.setSubtitle(currentJSON.getString("artistName"));
		        	element.setAvailable(currentJSON.getBoolean("purchasable"));
		        	element.setAlbum(true);
		        	element.setCurrency(currentJSON.getString("currency"));
		        	element.setAlphaCurrency(currentJSON.isNull("alphaCurrency") ? null : currentJSON.getString("alphaCurrency"));
		        	element.setPrice(currentJSON.getString("price"));
					elements.add(element);
				}
			} else if (serviceName.equals("mediaPaging") || serviceName.equals("albumPaging") || serviceName.equals("artistPaging")) {
				JSONObject json = new JSONObject(result);
				JSONArray jsonArray;

				if (serviceName.equals("mediaPaging")) {
					jsonArray = json.getJSONObject("medias").getJSONArray("elements");
				} else if (serviceName.equals("albumPaging")) {
					jsonArray = json.getJSONObject("albums").getJSONArray("elements");
				} else {
					jsonArray = json.getJSONObject("artists").getJSONArray("elements");
				}
				
				for (int index = 0; index < jsonArray.length(); index++) {
					JSONObject currentJSON = (JSONObject) jsonArray.get(index);
					StoreElement element = new StoreElement();
					element.setId(currentJSON.getString("id"));
					element.setTitle(currentJSON.getString("name"));
					
					// Artist rows carry only id and name; track and album rows also get price
					// fields, and purchasable is optional for them.
					if (!serviceName.equals("artistPaging")) {
						if (!currentJSON.isNull("purchasable")) {
							element.setAvailable(currentJSON.getBoolean("purchasable"));
						}
						
						if (serviceName.equals("albumPaging")) {
							element.setSubtitle(currentJSON.getString("artistName"));
							element.setAlbum(true);	
						} else {
							// Track subtitles join artist and album, e.g. "Artist X - Album Y".
							element.setSubtitle(currentJSON.getString("artistName").concat(" - ")
		        					.concat(currentJSON.getString("albumName")));
							element.setAlbumId(currentJSON.getString("albumId"));
						}
						
						element.setCurrency(currentJSON.getString("currency"));
						element.setAlphaCurrency(currentJSON.isNull("alphaCurrency") ? null : currentJSON.getString("alphaCurrency"));
						element.setPrice(currentJSON.getString("price"));
					}
					
					elements.add(element);
				}
			} else {
				// Any other service name, such as getNewReleasedAlbums or getTop25Albums, is read
				// from a top-level "elements" array in which purchasable is required.
				JSONObject json = new JSONObject(result);
				JSONArray jsonArray = json.getJSONArray("elements");
				
				for (int index = 0; index < jsonArray.length(); index++) {
					JSONObject currentJSON = (JSONObject) jsonArray.get(index);
					StoreElement element = new StoreElement();
					element.setId(currentJSON.getString("id"));
					element.setTitle(currentJSON.getString("name"));
					element.setAvailable(currentJSON.getBoolean("purchasable"));
					
		        	// Only these two names are treated as album lists; every other name in this
		        	// branch is read as tracks with an artist-album subtitle and an albumId.
		        	if (serviceName.equals("getNewReleasedAlbums") ||
		        			serviceName.equals("getTop25Albums")) {
		        		element.setSubtitle(currentJSON.getString("artistName"));
		        		element.setAlbum(true);
		        	} else {
		        		element.setSubtitle(currentJSON.getString("artistName").concat(" - ")
		        				.concat(currentJSON.getString("albumName")));
		        		element.setAlbumId(currentJSON.getString("albumId"));
		        	}
		        	element.setCurrency(currentJSON.getString("currency"));
		        	element.setAlphaCurrency(currentJSON.isNull("alphaCurrency") ? null : currentJSON.getString("alphaCurrency"));
		        	element.setPrice(currentJSON.getString("price"));
					elements.add(element);
				}
			}
			
			// A non-empty paging page gets a trailing load-more row for the next page, e.g. page 2
			// adds a row carrying page 3; an empty page gets no such row.
			if (!elements.isEmpty() && (serviceName.equals("mediaPaging") ||
					serviceName.equals("albumPaging") ||
					serviceName.equals("artistPaging"))) {
				StoreElement loadMoreElement = new StoreElement();
				loadMoreElement.setTitle(Utils.getString(R.string.load_more));
				loadMoreElement.setLoadMoreRow(true);
				loadMoreElement.setPage(pageNumber + 1);
				elements.add(loadMoreElement);
			}
			
		} catch (JSONException e) {
			return null;
		} finally {
			parsing = false;
		}
		
		return elements;
	}
	
	// Stores responseStatus without a null check first, so a missing key throws and leaves the
	// previous status.
	public static void parsePlaysRequest(String result) {
		
		try {
			parsing = true;
			JSONObject json = new JSONObject(result);
			MyMusicCloud.getInstance().setSyncStatus(json.getString("responseStatus"));
		} catch (JSONException e) {
		} finally {
			parsing = false;
		}
	}
	
	// Sets the two flags in order; if tvActivated is missing, userHasContent has already been set.
	public static void parseAdditionalSyncInfoRequest(String result) {
		
		try {
			parsing = true;
			JSONObject json = new JSONObject(result);
			MyMusicCloud.getInstance().setUserHasContent(json.getBoolean("userHasContent"));
			MyMusicCloud.getInstance().setTvActivated(json.getBoolean("tvActivated"));
		} catch (JSONException e) {
		} finally {
			parsing = false;
		}
	}
	
	// Parses one page of the library sync inside a transaction and returns its paging details, or
	// null when the status is not SUCCESS or a header field is missing. All header fields are read
	// before any write, and the track count from parseCommonData becomes the page size.
	public static PageResult parsePaginatedSyncRequest(String result) {
		PageResult pageResult = null;
		SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
		
		try {
			parsing = true;
			db.beginTransaction();
			JSONObject json = new JSONObject(result);
			long pagingDate = json.getLong("pagingDate");
			String responseStatus = json.getString("responseStatus");
			String responseText = json.getString("responseText");
			long syncDate = json.getLong("syncDate");
			int totalItemsCount = json.getInt("totalItemsCount");
			
			if (responseStatus.equals(SUCCESS)) {
				// parseCommonData catches its own JSON errors, so a malformed entry stops that
				// page's parsing while the rows saved before it are still committed here.
				int size = parseCommonData(json);
				pageResult = new PageResult();
				pageResult.setPagingDate(pagingDate);
				pageResult.setPageSize(size);
				pageResult.setResponseStatus(responseStatus);
				pageResult.setResponseText(responseText);
				pageResult.setSyncDate(syncDate);
				pageResult.setTotalItemsCount(totalItemsCount);
				
				if (db.inTransaction()) {
					db.setTransactionSuccessful();
				}
			} 
		} catch (JSONException e) {
		} finally {
			if (db.inTransaction()) {
				db.endTransaction();
			}
			parsing = false;
		}
		
		return pageResult;
	}
	
	// For each artist and album whose cover changed, increments its local cover change count and
	// evicts its cached cover images, then stores syncDate as SYNC_ART_PAGING_DATE. A broadcast is
	// sent when either list is non-empty.
	public static void parseSyncUserArt(String result) {
		
		try {
			parsing = true;
			JSONObject json = new JSONObject(result);
			String responseStatus = json.getString("responseStatus");
			json.getString("responseText");
			
			if (responseStatus.equals(SUCCESS)) {
				User u = MyMusicCloud.getInstance().getLoggedUser();
				
				// artists
				JSONArray tempArtistArray = json.getJSONArray("updatedArtistIdList");
				
				if (tempArtistArray != null && tempArtistArray.length() > 0) {
					for (int index = 0; index < tempArtistArray.length(); index++) {
						String artistId = tempArtistArray.getString(index);
						Artist a = (Artist) GenericDAO.getInstance().getById(new Artist(artistId), true);
						// prevCount stays 0 for ids with no local row, and their covers are still
						// evicted.
						int prevCount = 0;

						if (a != null) {
							prevCount = a.getCoverChangeCount();
							a.setCoverChangeCount(a.getCoverChangeCount() + 1);
							GenericDAO.getInstance().save(a);
						}
						
						int coverSize = 100;
				    	// getDimension returns pixels as a float, and the cast drops the fraction,
				    	// e.g. 180.75 becomes 180.
				    	int coverSizeForPages = (int) MyMusicCloud.getInstance().getResources().getDimension(R.dimen.album_cover_size_internal_pages);
					    // The URL is built with the count before the increment, e.g. a stored
					    // count of 3 gives "?cacheToken=3" while the row now holds 4; a count of 0
					    // adds no query. Evicting this URL removes the image cached under the old
					    // token.
					    String avatarURL = "https://cdn.example/mediaCovers/ArtistCover"
				    			.concat("/")
				    			.concat(artistId)
				    			.concat("/")
				    			.concat(String.valueOf(coverSize))
				    			.concat("_")
				    			.concat(String.valueOf(coverSize))
				    			.concat("_")
				    			.concat(u.getId())
				    			.concat(".png")
				    			.concat(prevCount == 0 ? "" : "?cacheToken=".concat(String.valueOf(prevCount)));
					    MyMusicCloud.getImageLoader().invalidate(avatarURL);
					    String avatarURLForPages = "https://cdn.example/mediaCovers/ArtistCover"
				    			.concat("/")
				    			.concat(artistId)
				    			.concat("/")
				    			.concat(String.valueOf(coverSizeForPages))
				    			.concat("_")
				    			.concat(String.valueOf(coverSizeForPages))
				    			.concat("_")
				    			.concat(u.getId())
				    			.concat(".png")
				    			.concat(prevCount == 0 ? "" : "?cacheToken=".concat(String.valueOf(prevCount)));
					    MyMusicCloud.getImageLoader().invalidate(avatarURLForPages);
					}
				}
				
				// albums
				JSONArray tempAlbumArray = json.getJSONArray("updatedAlbumIdList");
				
				if (tempAlbumArray != null && tempAlbumArray.length() > 0) {
					for (int index = 0; index < tempAlbumArray.length(); index++) {
						String albumId = tempAlbumArray.getString(index);
						Album a = (Album) GenericDAO.getInstance().getById(new Album(albumId), true);
						int prevCount = 0;
						
						if (a != null) {
							prevCount = a.getCoverChangeCount();
							a.setCoverChangeCount(a.getCoverChangeCount() + 1);
							GenericDAO.getInstance().save(a);
						}
						
						// Album covers are evicted at 100, at the internal page size and at 250.
						int artSize = 100;
			    		String fileURL = "https://cdn.example/mediaCovers/AlbumCover"
			    							.concat("/")
			    							.concat(albumId)
			    							.concat("/")
			    							.concat(String.valueOf(artSize))
			    							.concat("_")
			    							.concat(String.valueOf(artSize))
			    							.concat("_")
			    							.concat(u.getId())
			    							.concat(".png")
			    							.concat(prevCount == 0 ? "" : "?cacheToken=".concat(String.valueOf(prevCount)));
			    		MyMusicCloud.getImageLoader().invalidate(fileURL);
			    		artSize = (int) MyMusicCloud.getInstance().getResources().getDimension(R.dimen.album_cover_size_internal_pages);
			    		String fileURLForPages = "https://cdn.example/mediaCovers/AlbumCover"
										    				.concat("/")
										    				.concat(albumId)
										    				.concat("/")
										    				.concat(String.valueOf(artSize))
										    				.concat("_")
										    				.concat(String.valueOf(artSize))
										    				.concat("_")
										    				.concat(u.getId())
										    				.concat(".png")
										    				.concat(prevCount == 0 ? "" : "?cacheToken=".concat(String.valueOf(prevCount)));
			    		MyMusicCloud.getImageLoader().invalidate(fileURLForPages);
			    		artSize = 250;
						String nowPlayingURL = "https://cdn.example/mediaCovers/AlbumCover"
												    .concat("/")
												    .concat(albumId)
												    .concat("/")
												    .concat(String.valueOf(artSize))
												    .concat("_")
												    .concat(String.valueOf(artSize))
												    .concat("_")
												    .concat(u.getId())
												    .concat(".png")
												    .concat(prevCount == 0 ? "" : "?cacheToken=".concat(String.valueOf(prevCount)));
						MyMusicCloud.getImageLoader().invalidate(nowPlayingURL);
						artSize = 100;
						String miniPlayingURL = "https://cdn.example/mediaCovers/AlbumCover"
								    				.concat("/")
								    				.concat(albumId)
								    				.concat("/")
								    				.concat(String.valueOf(artSize))
								    				.concat("_")
								    				.concat(String.valueOf(artSize))
								    				.concat("_")
								    				.concat(u.getId())
								    				.concat(".png")
								    				.concat(prevCount == 0 ? "" : "?cacheToken=".concat(String.valueOf(prevCount)));
			    		MyMusicCloud.getImageLoader().invalidate(miniPlayingURL);
					}
				}
				
				if ((tempArtistArray != null && tempArtistArray.length() > 0) ||
						(tempAlbumArray != null && tempAlbumArray.length() > 0)) {
					// One broadcast covers both lists, sent only when at least one id was
					// processed.
					Intent intent = new Intent("com.pelratro.mmc.downloadedOrDeleted");
					LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(intent);
				}
				
				// syncDate is read last, so a missing value leaves the previous paging date even
				// though covers were already evicted.
				long syncDate = json.getLong("syncDate");
				MyMusicCloud.getInstance().setLongValue("SYNC_ART_PAGING_DATE", syncDate);
			}
		} catch (JSONException e) {
		} finally {
			parsing = false;
		}
	}
	
	// Applies one page of playlist changes inside a transaction and returns its paging details, or
	// null on a non-SUCCESS status or a JSON error, which rolls the page back. Deleted playlists
	// are removed; the others are deleted and rebuilt from their content ids.
	public static PageResult parsePaginatedPlaylistsRequest(String result) {
		PageResult pageResult = null;
		SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
		
		try {
			parsing = true;
			db.beginTransaction();
			JSONObject json = new JSONObject(result);
			long pagingDate = json.getLong("pagingDate");
			String responseStatus = json.getString("responseStatus");
			String responseText = json.getString("responseText");
			long syncDate = json.getLong("syncDate");
			int totalItemsCount = json.getInt("totalItemsCount");
			
			if (responseStatus.equals(SUCCESS)) {
				JSONArray playlistArray = json.getJSONArray("playlists");
				int size = 0;
				
				if (playlistArray != null) {
					// The page size counts every playlist entry on the page, deleted ones
					// included.
					size = playlistArray.length();
					
					for (int index = 0; index < playlistArray.length(); index++) {
						JSONObject playlistObject = playlistArray.getJSONObject(index);
						String playlistId = playlistObject.getString("id");
						String playlistName = playlistObject.getString("name");
						boolean deleted = playlistObject.getBoolean("deleted");
						boolean playlistInCloud = playlistObject.getBoolean("playlistInCloud");
						
						if (deleted) {
							GenericDAO.getInstance().delete(new Playlist(playlistId));
						} else {
							JSONArray contentIds = playlistObject.getJSONArray("contentIds");
							Playlist oldP = (Playlist) GenericDAO.getInstance().getById(new Playlist(playlistId), true);
							
							if (oldP != null) {
								GenericDAO.getInstance().delete(oldP);
							}
							
							Playlist playlist = new Playlist();
							playlist.setId(playlistId);
							playlist.setName(playlistName);
							playlist.setCloud(playlistInCloud);
							
							if (contentIds != null) {
								// Size is the server's track count, e.g. 12 ids give 12 even if
								// only 10 of those tracks exist locally.
								playlist.setSize(contentIds.length());
							} else {
								playlist.setSize(0);
							}
							
							playlist.setDynamic(false);
							
							for (int j = 0; j < contentIds.length(); j++) {
								int contentId = contentIds.getInt(j);
								// Content ids come as integers and are looked up by their text
								// form, e.g. 42 becomes "42".
								Audio a = (Audio) GenericDAO.getInstance().getById(new Audio(String.valueOf(contentId)), true);
								
								// A track not found is looked up again with a template marked as
								// cloud, and it is skipped if that also fails.
								if (a == null) {
									Audio temp = new Audio(String.valueOf(contentId));
									temp.setCloud(true);
									a = (Audio) GenericDAO.getInstance().getById(temp, true);
								}
								
								if (a != null) {
									// The offset records the track's place in the server list, so
									// a skipped id leaves a gap, e.g. offsets 0 and 2 when the id
									// at 1 was missing.
									a.setOffset(j);
									playlist.addAudio(a);
								}
							}
							
							GenericDAO.getInstance().save(playlist);
						}
					}
				}
				
				pageResult = new PageResult();
				pageResult.setPagingDate(pagingDate);
				pageResult.setPageSize(size);
				pageResult.setResponseStatus(responseStatus);
				pageResult.setResponseText(responseText);
				pageResult.setSyncDate(syncDate);
				pageResult.setTotalItemsCount(totalItemsCount);
				
				if (db.inTransaction()) {
					db.setTransactionSuccessful();
				}
			} 
		} catch (JSONException e) {
		} finally {
			if (db.inTransaction()) {
				db.endTransaction();
			}
			parsing = false;
		}
		
		return pageResult;
	}
	
	// Rebuilds the listed playlists inside a transaction: each is deleted and saved again as
	// dynamic, with the names most_played, recently_added and recently_purchased mapped to types
	// 0, 1 and 2 and other names leaving the type as it was built. No paging result is returned,
	// and a JSON error rolls the whole batch back.
	public static void parseDynamicPlaylistsRequest(String result) {
		SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
		
		try {
			parsing = true;
			db.beginTransaction();
			JSONObject json = new JSONObject(result);
			String responseStatus = json.getString("responseStatus");
			json.getString("responseText");
			
			if (responseStatus.equals(SUCCESS)) {
				JSONArray playlistArray = json.getJSONArray("playlists");
				
				if (playlistArray != null) {
					for (int index = 0; index < playlistArray.length(); index++) {
						JSONObject playlistObject = playlistArray.getJSONObject(index);
						String playlistId = playlistObject.getString("id");
						String playlistName = playlistObject.getString("name");
						Playlist oldP = (Playlist) GenericDAO.getInstance().getById(new Playlist(playlistId), true);
						
						if (oldP != null) {
							GenericDAO.getInstance().delete(oldP);
						}
						
						JSONArray contentIds = playlistObject.getJSONArray("contentIds");
						Playlist playlist = new Playlist();
						playlist.setId(playlistId);
						playlist.setName(playlistName);
						
						if (contentIds != null) {
							playlist.setSize(contentIds.length());
						} else {
							playlist.setSize(0);
						}
						
						playlist.setDynamic(true);
						
						if (playlistName.equals("most_played")) {
							playlist.setType(0);
						} else if (playlistName.equals("recently_added")) {
							playlist.setType(1);
						} else if (playlistName.equals("recently_purchased")) {
							playlist.setType(2);
						}
						
						for (int j = 0; j < contentIds.length(); j++) {
							int contentId = contentIds.getInt(j);
							Audio a = (Audio) GenericDAO.getInstance().getById(new Audio(String.valueOf(contentId)), true);
							
							if (a != null) {
								a.setOffset(j);
								playlist.addAudio(a);
							}
						}
						
						GenericDAO.getInstance().save(playlist);
					}
				}
				
				if (db.inTransaction()) {
					db.setTransactionSuccessful();
				}
			} 
		} catch (JSONException e) {
		} finally {
			if (db.inTransaction()) {
				db.endTransaction();
			}
			parsing = false;
		}
	}
	
	// Applies the server's play queue and returns paging details, or null on a non-SUCCESS status
	// or a JSON error. With SERVER_QUEUE_NEWER the queue table is cleared and rebuilt from
	// queueContent inside a transaction; with QUEUE_UPDATED the in-memory queue gets only new
	// timestamps and a clamped position.
	public static PageResult parsePaginatedQueueRequest(String result) {
		PageResult pageResult = null;
		SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
		
		try {
			parsing = true;
			JSONObject json = new JSONObject(result);
			long pagingDate = json.getLong("pagingDate");
			// Header fields are read before any write. The transaction is begun only on the
			// SERVER_QUEUE_NEWER path, so finally checks inTransaction before ending it.
			int queuePosition = json.getInt("queuePosition");
			String responseStatus = json.getString("responseStatus");
			String responseText = json.getString("responseText");
			long syncDate = json.getLong("syncDate");
			int totalItemsCount = json.getInt("totalItemsCount");
			
			if (responseStatus.equals(SUCCESS)) {
				int size = 0;
				Queue q = null;
				
				if (responseText.equals(SERVER_QUEUE_NEWER)) {
					db.beginTransaction();
					GenericDAO.getInstance().deleteAll(Queue.class);
					q = new Queue();
					// The rebuilt queue is stored under the id "1".
					q.setId("1");
					JSONArray queueContent = json.getJSONArray("queueContent");
					
					// queuePosition is taken as counting from one, e.g. 3 becomes index 2; a value
					// past the end is capped at the last index, e.g. 5 with 3 tracks gives 2.
					int finalQueuePosition = queuePosition - 1;
					
					if (finalQueuePosition >= queueContent.length()) {
						finalQueuePosition = queueContent.length() - 1;
					}
					
					q.setCurrentPosition(finalQueuePosition);
					q.setTimestamp(System.currentTimeMillis());
					q.setTimestampServer(syncDate);
					q.setTimestampDifference(0);
					
					for (int i = 0; i < queueContent.length(); i++) {
						JSONObject trackObject = queueContent.getJSONObject(i);
						String id = trackObject.getString("id");
						String name = trackObject.getString("name");
						boolean downloadable = trackObject.getBoolean("downloadable");
						String deleteStatus = trackObject.getString("deleteStatus");
						int sequenceInAlbum = trackObject.getInt("sequenceInAlbum");
						int duration = trackObject.getInt("duration");
						trackObject.getLong("creationDate");
						
						Audio audio = (Audio) GenericDAO.getInstance().getById(new Audio(id), true);
						
						// A track not stored yet starts as a new Audio that takes the server id
						// and name.
						if (audio == null) {
							audio = new Audio();
						}
						
						audio.setId(id);
						audio.setName(name);
						
						if (deleteStatus.equals("DELETED_FROM_SYSTEM")) {
							// Tracks deleted on the server lose their row and local file and are
							// left out of the queue.
							GenericDAO.getInstance().delete(audio);
							FileUtils.deleteFile(audio);
							
							// A track left out before the current one moves it one place back.
							if (i < finalQueuePosition) {
								// E.g. with a current index of 2, a deleted track at index 0 makes
								// it 1.
								q.setCurrentPosition(q.getCurrentPosition() - 1);
							}
						} else {
							// A track removed from the cloud loses its row and file, then is saved
							// again below with the cloud flag set.
							if (deleteStatus.equals("REMOVED_FROM_CLOUD")) {
								GenericDAO.getInstance().delete(audio);
								FileUtils.deleteFile(audio);
								audio.setCloud(true);
							} else {
								// Other tracks are deleted while flagged as cloud, then have the
								// flag cleared before the save below.
								audio.setCloud(true);
								GenericDAO.getInstance().delete(audio);
								audio.setCloud(false);
							}
							
							audio.setSequence(sequenceInAlbum);
							audio.setDuration(duration);
							audio.setDurationTime(Utils.secondsAsTime(duration));
							audio.setDownloadable(downloadable);
							String artistId = trackObject.getString("artistId");
							String artistName = trackObject.getString("artistName");
							String albumId = trackObject.getString("albumId");
							String albumName = trackObject.getString("albumName");
							// Artist and album are reused when stored and created otherwise, then
							// renamed from the reply.
							Artist artist = (Artist) GenericDAO.getInstance().getById(new Artist(artistId), true);
							
							if (artist == null) {
								artist = new Artist();
							}
							
							artist.setId(artistId);
							artist.setName(artistName);
							Album album = (Album) GenericDAO.getInstance().getById(new Album(albumId), true);
							
							if (album == null) {
								album = new Album();
							}
							
							album.setId(albumId);
							album.setName(albumName);
							artist.addAlbum(album);
							audio.setArtist(artist);
							audio.setAlbum(album);
							// offset is the index in the server list, so a dropped track leaves a
							// gap.
							audio.setOffset(i);
							// Adding i gives each track a distinct rising timestamp, e.g. 1000,
							// 1001 and 1002 for three tracks.
							audio.setTimestamp(System.currentTimeMillis() + i);
							q.addAudio(audio);
							// Artist and album are saved before the track that refers to them.
							GenericDAO.getInstance().save(artist);
							GenericDAO.getInstance().save(album);
							GenericDAO.getInstance().save(audio);
						}
					}
					
					// The position is kept inside the queue as built, so a server position of 0, or
					// one past the tracks left, gives the first or the last track.
					q.setCurrentPosition(Math.min(Math.max(q.getCurrentPosition(), 0), q.getAudios().size() - 1));
					
					// When every track was dropped, the clamp above yields min(max(x, 0), -1) =
					// -1, and playback is stopped instead of indexing the list.
					if (q.getAudios().size() == 0) {
						SongPlayer.getInstance().stop();
					} else if (SongPlayer.getInstance().isPlaying()) {
						// While playing, the player moves only when its track differs from the
						// queue's current one, so an unchanged current track keeps playing.
						Audio currentTrackInQueue = (Audio) q.getAudios().get(q.getCurrentPosition());
						Audio currentTrackInPlayer = (Audio) SongPlayer.getInstance().getMedia();
						
						if (!currentTrackInPlayer.getId().equals(currentTrackInQueue.getId())) {
							MediaManager.getInstance().playOffset(q.getCurrentPosition());
						}
					}
				} else if (responseText.equals(QUEUE_UPDATED)) {
					// The in-memory queue is kept, and its position is clamped to the last index,
					// e.g. 7 with 5 tracks becomes 4.
					q = MyMusicCloud.getInstance().getQueue();
					q.setTimestamp(System.currentTimeMillis());
					q.setTimestampServer(syncDate);
					q.setTimestampDifference(0);
					int currentPosition = q.getCurrentPosition();
					
					if (currentPosition >= q.getAudios().size()) {
						currentPosition = q.getAudios().size() - 1;
					}
					
					q.setCurrentPosition(currentPosition);
				}
				
				// Runs on both paths; the queue is then also set as the current queue.
				GenericDAO.getInstance().save(q);
				MyMusicCloud.getInstance().setQueue(q);
				pageResult = new PageResult();
				pageResult.setPagingDate(pagingDate);
				pageResult.setPageSize(size);
				pageResult.setResponseStatus(responseStatus);
				pageResult.setResponseText(responseText);
				pageResult.setSyncDate(syncDate);
				pageResult.setTotalItemsCount(totalItemsCount);
				
				if (db.inTransaction()) {
					db.setTransactionSuccessful();
				}
			} 
		} catch (JSONException e) {
		} finally {
			if (db.inTransaction()) {
				db.endTransaction();
			}
			parsing = false;
		}
		
		return pageResult;
	}
	
	// Saves artists, their albums and their tracks from a sync page and returns the number of
	// track entries read, e.g. albums with 3 and 4 tracks give 7. It opens no transaction, so
	// callers such as parsePaginatedSyncRequest supply one. A JSONException stops the walk and
	// returns the count so far, with the earlier rows already saved.
	public static int parseCommonData(JSONObject json) {
		int size = 0;
		
		try {
			JSONArray artistArray = json.getJSONArray("artists");
			
			for (int i = 0; i < artistArray.length(); i++) {
				JSONObject artistObject = artistArray.getJSONObject(i);
				String artistId = artistObject.getString("id");
				String artistName = artistObject.getString("name");
				Artist ar = (Artist) GenericDAO.getInstance().getById(new Artist(artistId), true);
				
				if (ar == null) {
					ar = new Artist();
				}
				
				ar.setId(artistId);
				ar.setName(artistName);
				JSONArray albumArray = artistObject.getJSONArray("albums");
				
				for (int j = 0; j < albumArray.length(); j++) {
					JSONObject albumObject = albumArray.getJSONObject(j);
					String albumId = albumObject.getString("id");
					String albumName = albumObject.getString("name");
					Album al = (Album) GenericDAO.getInstance().getById(new Album(albumId), true);
					
					if (al == null) {
						al = new Album();
					}
					
					al.setId(albumId);
					al.setName(albumName);
					// The album also records its artist's name.
					al.setArtistName(artistName);
					ar.addAlbum(al);
					JSONArray trackArray = albumObject.getJSONArray("tracks");
					// The size counts every track entry on the page, including ones deleted below.
					size += trackArray.length();
					
					for (int k = 0; k < trackArray.length(); k++) {
						JSONObject trackObject = trackArray.getJSONObject(k);
						String id = trackObject.getString("id");
						String name = trackObject.getString("name");
						boolean downloadable = trackObject.getBoolean("downloadable");
						String deleteStatus = trackObject.getString("deleteStatus");
						int sequenceInAlbum = trackObject.getInt("sequenceInAlbum");
						int duration = trackObject.getInt("duration");
						trackObject.getLong("creationDate");
						
						Audio aa = (Audio) GenericDAO.getInstance().getById(new Audio(id), true);
						
						if (aa == null) {
							aa = new Audio();
						}
						
						aa.setId(id);
						aa.setName(name);
						
						// Same deleteStatus handling as parsePaginatedQueueRequest: system
						// deletions drop the row and file, cloud removals are saved as cloud, and
						// the rest are saved as local.
						if (deleteStatus.equals("DELETED_FROM_SYSTEM")) {
							GenericDAO.getInstance().delete(aa);
							FileUtils.deleteFile(aa);
						} else {
							if (deleteStatus.equals("REMOVED_FROM_CLOUD")) {
								GenericDAO.getInstance().delete(aa);
								FileUtils.deleteFile(aa);
								aa.setCloud(true);
							} else {
								aa.setCloud(true);
								GenericDAO.getInstance().delete(aa);
								aa.setCloud(false);
							}
							
							aa.setSequence(sequenceInAlbum);
							aa.setDuration(duration);
							aa.setDurationTime(Utils.secondsAsTime(duration));
							aa.setDownloadable(downloadable);
							aa.setArtist(ar);
							aa.setAlbum(al);
							// Each track is saved before its album, and albums before their
							// artist.
							GenericDAO.getInstance().save(aa);
						}
					}
					
					GenericDAO.getInstance().save(al);
				}
				
				GenericDAO.getInstance().save(ar);
			}
		} catch (JSONException e) {
		}
		
		return size;
	}
	
	// Stores SUCCESS or ERROR from the "successful" field and, on success, the lyrics converted
	// from HTML into styled text.
	public static void parseLyricsRequest(String result) {
		
		try {
			parsing = true;
			JSONObject json = new JSONObject(result);
			// getString turns a JSON boolean true into the text "true", so both true and "true"
			// count as success.
			boolean success = json.getString("successful").equals("true");
			MyMusicCloud.getInstance().setSyncStatus(success ? SUCCESS : ERROR);
			
			if (MyMusicCloud.getInstance().getSyncStatus().equals(SUCCESS)) {
				MyMusicCloud.getInstance().setLyric(Html.fromHtml(json.getString("lyrics")));
			}
		} catch (JSONException e) {
		} finally {
			parsing = false;
		}
	}
}
