package com.pelratro.mmc.filesystem;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;

import com.gracenote.gnsdk.GnAlbum;
import com.gracenote.gnsdk.GnAlbumIterator;
import com.gracenote.gnsdk.GnArtist;
import com.gracenote.gnsdk.GnAudioFile;
import com.gracenote.gnsdk.GnDataLevel;
import com.gracenote.gnsdk.GnError;
import com.gracenote.gnsdk.GnException;
import com.gracenote.gnsdk.GnMusicIdFileCallbackStatus;
import com.gracenote.gnsdk.GnMusicIdFileInfo;
import com.gracenote.gnsdk.GnResponseAlbums;
import com.gracenote.gnsdk.GnResponseDataMatches;
import com.gracenote.gnsdk.GnStatus;
import com.gracenote.gnsdk.GnStringValueIterable;
import com.gracenote.gnsdk.GnStringValueIterator;
import com.gracenote.gnsdk.GnTrack;
import com.gracenote.gnsdk.GnTrackIterator;
import com.gracenote.gnsdk.IGnCancellable;
import com.gracenote.gnsdk.IGnMusicIdFileEvents;
import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.filter.FileNameFilter;
import com.pelratro.mmc.persistence.filter.MustUploadMedia;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ID3;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Statistics;
import com.pelratro.mmc.synchronize.NetworkManager;
import com.pelratro.mmc.synchronize.request.json.CreateMediaRequest;
import com.pelratro.mmc.synchronize.request.json.StatusRequest;
import com.pelratro.mmc.util.NotificationBuilder;
import com.pelratro.mmc.util.Utils;
import com.pelratro.mmc.view.fragment.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Receives the Gracenote MusicID-File callbacks of a scan and match, stores the identified
 * audio in the local database and reports the progress through local broadcasts.
 */
public class MusicIDFileEvents implements IGnMusicIdFileEvents {

    /**
     * The keys are SDK status constant names as strings, and the values are display text.
     */
    private HashMap<String, String> gnStatus_to_displayStatus = new HashMap<String, String>();
    
    /**
     * This is the running total across scans. It is seeded from "mediaImportedCount" and written
     * back after every downloadable save.
     */
    private int importedInTotal;
    
    private int totalAlbums;
    
    /**
     * This counts new tracks, not albums, and only numbers the progress message. reset() sets it
     * back to 0.
     */
    private int totalFilesProcessed;

    /**
     * This is raised only for unmatched files whose server creation returned nothing, never in
     * updateMetaData.
     */
    private int mustUpload;
    
    public MusicIDFileEvents() {

        gnStatus_to_displayStatus.put("kMusicIdFileCallbackStatusProcessingBegin", "Begin processing file");
        gnStatus_to_displayStatus.put("kMusicIdFileCallbackStatusFileInfoQuery", "Querying file info");
        gnStatus_to_displayStatus.put("kMusicIdFileCallbackStatusProcessingComplete", "Identification complete");
        
        //the stored count of imported media, 0 if none was stored yet
        String storedCount = MyMusicCloud.getInstance().getConfiguration("mediaImportedCount");
        // A null or empty stored value gives 0. Any other non-numeric value makes parseInt throw
        // NumberFormatException.
        importedInTotal = storedCount == null || storedCount.equals("") ? 0 : Integer.parseInt(storedCount);
    }

    /*
     * (non-Javadoc)
     * @see com.gracenote.gnsdk.IGnMusicIdFileEvents#gatherFingerprint(com.gracenote.gnsdk.GnMusicIdFileInfo, long, long, com.gracenote.gnsdk.IGnCancellable)
     */
    @Override
    public void gatherFingerprint( GnMusicIdFileInfo fileInfo, long currentFile, long totalFiles, IGnCancellable cancellable ) {

        if ( cancellable != null && cancellable.isCancelled() ) {
            return;
        }
        
        try {
        	
            // Only supported formats are fingerprinted. Other files get no fingerprint from this
            // callback.
            if ( GnAudioFile.isFileFormatSupported( fileInfo.fileName() ) ) {
                // Use sdk to generate the fingerprint with music files
                fileInfo.fingerprintFromSource( new GnAudioFile( new File( fileInfo.fileName() ) ) );
            }
        } catch ( GnException e ) {
            // Every GnException is swallowed whatever its code, so it never propagates out of this
            // callback.
            if (!GnError.isErrorEqual(e.errorCode(), 416L)) {
                // fingerprint errors are ignored
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.gracenote.gnsdk.IGnMusicIdFileEvents#gatherMetadata(com.gracenote.gnsdk.GnMusicIdFileInfo, long, long, com.gracenote.gnsdk.IGnCancellable)
     */
    @Override
    public void gatherMetadata( GnMusicIdFileInfo fileinfo, long currentFile, long totalFiles, IGnCancellable cancelable ) {
    }
 
    /**
     * (non-Javadoc)
     * @see com.gracenote.gnsdk.IGnMusicIdFileEvents#statusEvent(com.gracenote.gnsdk.GnStatus, long, long, long, com.gracenote.gnsdk.IGnCancellable)
     */
    @Override
    public void statusEvent( GnStatus status, long percentComplete, long bytesTotalSent, long bytesTotalReceived, IGnCancellable cancellable ) {
    	
    }

    /**
     * Called with status updates for each file identified
     */
    @Override
    public void musicIdFileStatusEvent( GnMusicIdFileInfo fileinfo, GnMusicIdFileCallbackStatus midf_status, long currentFile, long totalFiles, IGnCancellable cancellable ) {
        if ( cancellable != null && cancellable.isCancelled() ) {
            return;
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.gracenote.gnsdk.IGnMusicIdFileEvents#musicIdFileAlbumResult(com.gracenote.gnsdk.GnResponseAlbums, long, long, com.gracenote.gnsdk.IGnCancellable)
     */
    @Override
    public void musicIdFileAlbumResult(GnResponseAlbums albumResult, long currentAlbum, long totalAlbums, IGnCancellable cancellable) {
    	
    	//cancellable is used to stop the scan and match operation
    	if (cancellable != null) {
            if ( cancellable.isCancelled() ) {
                return;
            }
        }

		try {
            if ( albumResult.resultCount() == 0 ) {

                // nothing to process without a match
                
            } else {

                GnAlbumIterator i = albumResult.albums().getIterator();
                while ( i.hasNext() ) {
                	
					// Cancellation is checked again for each album, so a cancel stops the
					// remaining albums of this result. The album in progress is still stored
					// completely.
					if (cancellable != null) {
						if (cancellable.isCancelled()) {
							break;
						}
                    }
					
					// The album is counted before its tracks are stored. An album whose tracks all
					// exist in the db already still counts and keeps the final step from reporting
					// that no files were found.
					this.totalAlbums++;
                    
					Intent intent = new Intent("com.pelratro.mmc.foundAlbum");
                	LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(intent);
					
					
					// A GnException from updateMetaData ends this loop, and the albums left in
					// this result are not processed.
					updateMetaData(i.next());
                }

				}
        } catch ( GnException e ) {            
            // errors while reading the albums are ignored
        }
    }
    

    /*
     * (non-Javadoc)
     * @see com.gracenote.gnsdk.IGnMusicIdFileEvents#musicIdFileResultNotFound(com.gracenote.gnsdk.GnMusicIdFileInfo, long, long, com.gracenote.gnsdk.IGnCancellable)
     */
    @Override
    public void musicIdFileResultNotFound( GnMusicIdFileInfo fileInfo, long currentFile, long totalFiles, IGnCancellable cancellable ) {
        if ( cancellable != null && cancellable.isCancelled() ) {
            return;
        }	
        
    	//this code is executed each time an item could not be matched
		try {

			// The db is deduplicated by file name. A file already stored is skipped without a
			// broadcast or any counter change.
			List<ListModel> results = GenericDAO.getInstance().search(Audio.class, new FileNameFilter(fileInfo.fileName()), true);					
			//checks if it already exists into the db
			if (results == null || results.isEmpty()) {
				// The result is null when the file cannot be read or has no parsable duration.
				// Then nothing is saved and mustUpload stays unchanged.
				Audio audio = createMediaBasedOnID3TagInformation(fileInfo.fileName());

				if (audio != null) {

					CreateMediaRequest mediaRequest = new CreateMediaRequest(audio);					
					// This blocks the callback until the request has finished.
					NetworkManager.getInstance().doRequestAndWait(mediaRequest);

					// A null result means the server did not create the media.
					Audio mediaFromServer = mediaRequest.mergeObjects();							
					if (mediaFromServer != null) {
						// media has been persisted and can now be downloadable
						if (mediaFromServer.isDownloadable()) {
							//cleans the size cache in order for the new object to be included in the size count.
							GenericDAO.getInstance().save(mediaFromServer, false);
							// The size cache is cleared after the save so the getSize calls below
							// count the new object.
							GenericDAO.getInstance().setClearSizeCache(true);
							
							importedInTotal++;
							MyMusicCloud.getInstance().setConfigurationKey("mediaImportedCount", String.valueOf(importedInTotal));
						} else {
							// The object is saved as not uploaded first, then marked temporary and
							// saved again, so the stored row carries both flags.
							mediaFromServer.setUploaded(false);														
							GenericDAO.getInstance().save(mediaFromServer, false);
							GenericDAO.getInstance().setClearSizeCache(true);
							
							mediaFromServer.setTemporary(true);
							GenericDAO.getInstance().save(mediaFromServer, false);
						}						

						//the statistic information is recalculated and saved
						Statistics stats = MyMusicCloud.getInstance().getStatistics();
						// The long sizes are cast to int.
						stats.setSongs((int)GenericDAO.getInstance().getSize(Audio.class));
						stats.setAlbums((int)GenericDAO.getInstance().getSize(Album.class));
						stats.setArtists((int)GenericDAO.getInstance().getSize(Artist.class));
						
						//removes all items and save a new instance with updated values
						GenericDAO.getInstance().deleteAll(Statistics.class);				
						// deleteAll before save keeps exactly one Statistics row.
						GenericDAO.getInstance().save(stats, false);
						
						//notifies that a file has been matched and has been persisted into the db.
						Intent intent = new Intent("com.pelratro.mmc.matchedSuccessfully");
						LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(intent);
					} else {
						// This counter is what keeps a run that matched no album out of the "no
						// files found" branch.
						mustUpload++;
						//the item could not be created on the server, it is kept locally as not uploaded
						audio.setUploaded(false);
						
						audio.setTemporary(true);
						GenericDAO.getInstance().save(audio, false);
					}

				}

			}						
		} catch (GnException e) {
		} 
    }

    /**
     * Match complete is called once, at the end of processing all files.
     */
    @Override
    public void musicIdFileComplete( GnError musicIdFileCompleteError ) {
    	// Any non-zero error code, cancellation included, skips every broadcast and configuration
    	// change below. Only the scan-running flag at the end is still cleared.
    	if ( musicIdFileCompleteError.errorCode() != 0 ) {
    	
    		//checks if the process has been cancelled by the user
    		if ( musicIdFileCompleteError.isCancelled() ) {
    			
    		}
    	} else {	
    		
    		Intent intent = new Intent("com.pelratro.mmc.matchFinished");
    		LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(intent);
    		
    		// No album was reported and no unmatched file was kept locally during this run, so the
    		// scan is finished as empty at step 2.
    		if (totalAlbums == 0 && mustUpload==0) {

    			intent = new Intent("com.pelratro.mmc.noFilesWereFound");
    			LocalBroadcastManager.getInstance(
    					MyMusicCloud.getInstance()).sendBroadcast(intent);

    			MyMusicCloud.getInstance().setConfigurationKey("resumeScanAndMatch", "0");
    			MyMusicCloud.getInstance().setConfigurationKey("scanAndMatch", "0");
    			MyMusicCloud.getInstance().setConfigurationKey("currentStep", "2");

    			//send the active status to the server
    			StatusRequest status = new StatusRequest(StatusRequest.Status.ACTIVE, 0);						
    			NetworkManager.getInstance().doRequest(status);
    			
    			intent = new Intent("com.pelratro.mmc.scanAndMatchCompleted");
				LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(intent);
				
				Statistics stats = MyMusicCloud.getInstance().getStatistics();
				
				// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent each time
				// and replaces its extras.
				PendingIntent pIntent = PendingIntent.getActivity(
						MyMusicCloud.getInstance(), 
						0, 
						new Intent(MyMusicCloud.getInstance(), Main.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
						PendingIntent.FLAG_UPDATE_CURRENT
				);
				
				// The song count comes from the last recalculated Statistics. Exactly 250 songs
				// gets the "less" message.
				if (stats.getSongs() > 250) {
					NotificationBuilder.sendNotification(
							Utils.getString(R.string.import_completed), 
							Utils.getString(R.string.notification_import_complete_more_250_tracks), 
							pIntent
					);
				} else {
					NotificationBuilder.sendNotification(
							Utils.getString(R.string.import_completed), 
							Utils.getString(R.string.notification_import_complete_less_250_tracks), 
							pIntent
					);
				}

    		} else {

    			
				// check if there are media that must be uploaded
				long mediaMustBeUploaded = GenericDAO.getInstance().getSize(Audio.class, new MustUploadMedia(), true, false);
				
				// Pending uploads take priority. The step goes back to 1 and no completion
				// notification is sent.
				if (mediaMustBeUploaded> 0 ) {

					MyMusicCloud.getInstance().setConfigurationKey("resumeScanAndMatch", "0");
					MyMusicCloud.getInstance().setConfigurationKey("scanAndMatch", "0");
					MyMusicCloud.getInstance().setConfigurationKey("currentStep", "1");

					intent = new Intent("com.pelratro.mmc.foundMediaThatMustBeUploaded");				
					LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(intent);	
				} else {

					MyMusicCloud.getInstance().setConfigurationKey("resumeScanAndMatch", "0");
					MyMusicCloud.getInstance().setConfigurationKey("scanAndMatch", "0");
					MyMusicCloud.getInstance().setConfigurationKey("currentStep", "2");

					//send the active status to the server
					StatusRequest status = new StatusRequest(StatusRequest.Status.ACTIVE, 0);						
					NetworkManager.getInstance().doRequest(status);

					String importedCount = MyMusicCloud.getInstance().getConfiguration("mediaImportedCount");
					String uploadedCount = MyMusicCloud.getInstance().getConfiguration("mediaUploadedCount");

					// Only when both stored counts are exactly "0" is nothing reported as found.
					// If either key was never stored (null), the completed branch runs, e.g.
					// imported "0" with uploaded null ends up in the else branch.
					if (importedCount != null && importedCount.equals("0") && uploadedCount != null && uploadedCount.equals("0")) {
						intent = new Intent("com.pelratro.mmc.noFilesWereFound");
		    			LocalBroadcastManager.getInstance(
		    					MyMusicCloud.getInstance()).sendBroadcast(intent);
					} else {
						intent = new Intent("com.pelratro.mmc.scanAndMatchCompleted");
						LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(intent);
						
						Statistics stats = MyMusicCloud.getInstance().getStatistics();
						
						PendingIntent pIntent = PendingIntent.getActivity(
								MyMusicCloud.getInstance(), 
								0, 
								new Intent(MyMusicCloud.getInstance(), Main.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
								PendingIntent.FLAG_UPDATE_CURRENT
						);
						
						if (stats.getSongs() > 250) {
							NotificationBuilder.sendNotification(
									Utils.getString(R.string.import_completed), 
									Utils.getString(R.string.notification_import_complete_more_250_tracks), 
									pIntent
							);
						} else {
							NotificationBuilder.sendNotification(
									Utils.getString(R.string.import_completed), 
									Utils.getString(R.string.notification_import_complete_less_250_tracks), 
									pIntent
							);
						}
					}	
				}
				
			}
			
    	}

    	// This runs for every outcome, errors and cancellation included, so the scan is never left
    	// marked as running after the SDK reports completion.
    	FileScanner.getInstance().setScanIsRunning(false);
    }

    
    @Override
    public void musicIdFileMatchResult(GnResponseDataMatches matchResult, long currentFile, long totalFiles, IGnCancellable cancellable) {
    
    }

    /**
     * Creates and stores an Audio object for every matched track of the album.
     * 
     * @param album album object with the information retrieved from Gracenote
     * @throws GnException
     */
    private void updateMetaData(GnAlbum album) throws GnException {
    
    	
		GnTrackIterator i = album.tracks().getIterator();
					
		while ( i.hasNext() ) {    		
    		
			GnTrack nextTrack = i.next();		
	        			
			GnStringValueIterable identIterator = nextTrack.matchedIdents();
			if (identIterator != null) {
				
				GnStringValueIterator iterator = identIterator.getIterator();
				// Only the first matched ident is used. A track matched to several files stores
				// just the first path.
				if (iterator.hasNext()) {					
					
					String path = iterator.next();
					
					//check if the item has already been processed and added to the db
					List<ListModel> results = GenericDAO.getInstance().search(Audio.class, new FileNameFilter(path), true);					
					//checks if it already exists into the db
					if (results == null || results.isEmpty()) {

						Intent intent = new Intent("com.pelratro.mmc.updateStatus");
						// The counter is incremented before formatting, so the first message shows
						// 1.
						intent.putExtra("com.pelratro.mmc.message", String.format(Utils.getString(R.string.matching_message), ++totalFilesProcessed));
						LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(intent);
						
						// The current time in milliseconds becomes the id of the audio and of its
						// Artist.
						String id = String.valueOf(System.currentTimeMillis());
						
						Audio audio = new Audio();
						audio.setId(id);
						audio.setDownloaded(true);
						audio.setName(nextTrack.title().display());
						audio.setReleaseYear(nextTrack.year());
						audio.setTemporary(true);
						audio.setIdentified(true);
						audio.setAlbumArtist(album.artist().name().display());
						
						audio.setArtist(new Artist(id, nextTrack.artist().name().display()));
						// The album uses the Gracenote album id, so tracks of one album share it,
						// while the artist id is per track.
						Album albumInfo = new Album(album.gnId(), album.title().display());
						albumInfo.setArtistName(nextTrack.artist().name().display());
						audio.setAlbum(albumInfo);

						try {
							String trackNumber = nextTrack.trackNumber();
							if (trackNumber != null) {
								// Both "n/total" and a plain "n" are parsed: "3/12" and "3" give
								// 3. Parse errors are swallowed.
								int index = trackNumber.indexOf("/");
								audio.setSequence(Integer.parseInt((index != -1 ? trackNumber.substring(0, index) : trackNumber).trim()));
							}
						} catch (Exception e) {
						}

						audio.setThirdPartyId(nextTrack.gnId());
						audio.setPath(path);
						
						FileInputStream inputStream = null;
						try {
							inputStream = new FileInputStream(new File(audio.getPath()));
							// The MD5 of the file content is stored as 32 lowercase hex
							// characters. If the file cannot be read, the md5 stays unset.
							try {
								audio.setMd5(new String(Hex.encodeHex(DigestUtils.md5(inputStream))));
							} finally {
								inputStream.close();
							}
						} catch (IOException e ){
							inputStream = null;
						}
						
						MediaMetadataRetriever metadata = new MediaMetadataRetriever(); 	
						try {
							metadata.setDataSource(audio.getPath());
							// Milliseconds are truncated to whole seconds: 215999 gives 215. A
							// null or non-numeric duration throws, which is caught here and leaves
							// both duration fields unset.
							audio.setDuration(Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000);
							audio.setDurationTime(Utils.secondsAsTime(audio.getDuration()));
						} catch (RuntimeException e) {
							//on some occasions file cannot be retrvied.
						} finally {
							try {
								metadata.release();
							} catch (IOException e) {
							}
						}
						                            
						// Mood, tempo and genre are requested at data level 2.
						audio.setMood(nextTrack.mood(GnDataLevel.kDataLevel_2));
						audio.setTempo(nextTrack.tempo(GnDataLevel.kDataLevel_2));
						audio.setGenre(nextTrack.genre(GnDataLevel.kDataLevel_2));
						
						GnArtist gnArtist = nextTrack.artist();						
						audio.setEra(gnArtist.contributor().era(GnDataLevel.kDataLevel_2));
						audio.setOrigin(gnArtist.contributor().origin(GnDataLevel.kDataLevel_2));						

						audio.setAlbumGenre(album.genre(GnDataLevel.kDataLevel_2));
						
						// The tags are read after the Gracenote fields and stored in a separate
						// ID3 object, so they overwrite none of them.
						loadId3Info(audio, path);
						
						CreateMediaRequest mediaRequest = new CreateMediaRequest(audio);					
						NetworkManager.getInstance().doRequestAndWait(mediaRequest);
						
						Audio mediaFromServer = mediaRequest.mergeObjects();							
						// Same outcome handling as for unmatched files, except that mustUpload is
						// not raised here.
						if (mediaFromServer != null) {
							// media has been persisted and can now be downloadable
							if (mediaFromServer.isDownloadable()) {
								//cleans the size cache in order for the new object to be included in the size count.
								GenericDAO.getInstance().save(mediaFromServer, false);
								GenericDAO.getInstance().setClearSizeCache(true);
								
								importedInTotal++;
								MyMusicCloud.getInstance().setConfigurationKey("mediaImportedCount", String.valueOf(importedInTotal));
							} else {
								mediaFromServer.setUploaded(false);														
								GenericDAO.getInstance().save(mediaFromServer, false);
								GenericDAO.getInstance().setClearSizeCache(true);
								
								mediaFromServer.setTemporary(true);
								GenericDAO.getInstance().save(mediaFromServer, false);
							}						

							//the statistic information is recalculated and saved
							Statistics stats = MyMusicCloud.getInstance().getStatistics();
							stats.setSongs((int)GenericDAO.getInstance().getSize(Audio.class));
							stats.setAlbums((int)GenericDAO.getInstance().getSize(Album.class));
							stats.setArtists((int)GenericDAO.getInstance().getSize(Artist.class));
							
							//removes all items and save a new instance with updated values
							GenericDAO.getInstance().deleteAll(Statistics.class);				
							GenericDAO.getInstance().save(stats, false);
							
							//notifies that a file has been matched and has been persisted into the db.
							intent = new Intent("com.pelratro.mmc.matchedSuccessfully");
							LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(intent);
						} else {
							//the item could not be created on the server, it is kept locally as not uploaded
							audio.setUploaded(false);
							
							audio.setTemporary(true);
							GenericDAO.getInstance().save(audio, false);
						}
					}
				}	
				
    		}
    			
		}
    }
    
    /**
     * Creates a Media object based on the information present in the ID3 tag.
     * 
     * @param path path to where the media is located
     * @return the created Audio, or null if the file could not be read
     */
 	public Audio createMediaBasedOnID3TagInformation(String path) {
 		// Returns null when any RuntimeException occurs while reading, otherwise the filled Audio.
 		Audio audio = new Audio();
		MediaMetadataRetriever metadata = new MediaMetadataRetriever(); 	
		try {
			metadata.setDataSource(path);
			String id = String.valueOf(System.currentTimeMillis());

			audio.setId(id);
			audio.setDownloaded(true);
			audio.setName(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
			audio.setReleaseYear(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
			audio.setTemporary(true);
			audio.setIdentified(true);
			
			audio.setArtist(new Artist(id, metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)));
			// Here the album gets the same millisecond id as the audio and the artist.
			audio.setAlbum(new Album(id, metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)));
			
			try {
				String trackNumber = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
				if (trackNumber != null) {
					int index = trackNumber.indexOf("/");
					audio.setSequence(Integer.parseInt((index != -1 ? trackNumber.substring(0, index) : trackNumber).trim()));
				}
			} catch (Exception e) {
			}

			audio.setPath(path);
			
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(new File(audio.getPath()));
				try {
					audio.setMd5(new String(Hex.encodeHex(DigestUtils.md5(inputStream))));
				} finally {
					inputStream.close();
				}
			} catch (IOException e ){
				inputStream = null;
			}
			
			String duration = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// Unlike updateMetaData, a missing or non-numeric duration here makes the whole result
			// null.
			audio.setDuration(Integer.parseInt(duration) / 1000);
			audio.setDurationTime(Utils.secondsAsTime(audio.getDuration()));
		} catch (RuntimeException e) {
			//on some occasions file cannot be retrvied.
			//return null, was not possible to identify this file
			audio =  null;
		} finally {
			try {
				metadata.release();
			} catch (IOException e) {
			}
		}
		
		return audio;
	}
    
	/**
	 * Reads the tags into a new ID3 and attaches it to the audio. A RuntimeException leaves the
	 * audio without an ID3, so an unparsable duration discards every tag.
	 */
	public static void loadId3Info(Audio audio, String path) {
		MediaMetadataRetriever metadata = new MediaMetadataRetriever();			
		try {
			metadata.setDataSource(path);
			
			ID3 id3 = new ID3();
			id3.setName(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
			id3.setReleaseYear(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
			id3.setArtistName(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
			id3.setAlbumName(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
			id3.setAlbumArtist(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST));
			id3.setTrackNumber(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
			id3.setGenreName(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
			String duration = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			id3.setDuration(Integer.parseInt(duration) / 1000);
			
			
			audio.setId3(id3);
		} catch (RuntimeException e) {
			//cannot retrieve information from file
		} finally {
			try {
				metadata.release();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Clears the per-run counters and re-reads the imported total from the configuration before a
	 * new scan.
	 */
	public void reset() {
		totalFilesProcessed = 0;

        //the stored count of imported media, 0 if none was stored yet
        String storedCount = MyMusicCloud.getInstance().getConfiguration("mediaImportedCount");
        importedInTotal = storedCount == null || storedCount.equals("") ? 0 : Integer.parseInt(storedCount);
        
        mustUpload = 0;
        
        totalAlbums = 0;
	}
}
