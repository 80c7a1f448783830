/*
 * Keeps the app-wide play queue and a separate random ordering of it, and turns user actions into
 * changes of the queue, its stored copy and the player. Adding, removing and stepping through
 * songs all read the single Queue held by MyMusicCloud and move its current position. They keep
 * shuffleQueue and shuffleQueueOffset in step with that queue, then call saveQueue, which
 * broadcasts an update, rewrites the stored queue and notifies the listener. Playback goes through
 * play, which records one-time analytics events before handing the media to SongPlayer. Queue
 * edits lock on the Queue object, and background saves also lock on this manager so they run one
 * at a time.
 */
package com.pelratro.mmc;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelratro.mmc.filesystem.FileUtils;
import com.pelratro.mmc.gear.EventListener;
import com.pelratro.mmc.gear.EventType;
import com.pelratro.mmc.persistence.GenericDAO;
import com.pelratro.mmc.persistence.database.Database;
import com.pelratro.mmc.persistence.filter.AlbumFilter;
import com.pelratro.mmc.persistence.filter.ArtistFilter;
import com.pelratro.mmc.persistence.model.Album;
import com.pelratro.mmc.persistence.model.Artist;
import com.pelratro.mmc.persistence.model.Audio;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.persistence.model.Media;
import com.pelratro.mmc.persistence.model.Model;
import com.pelratro.mmc.persistence.model.Queue;
import com.pelratro.mmc.player.MediaDownloadManager;
import com.pelratro.mmc.player.SongPlayer;
import com.pelratro.mmc.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class MediaManager {
	private static MediaManager instance;
	private boolean wentOverTheEntireQueue;
	/**
	 * Single receiver of QUEUE_UPDATED, fired after every save and by reportQueueUpdatedEvent;
	 * null means no one is told.
	 */
	private EventListener eventListener;
	/**
	 * Queue position recorded by playNextSongInQueue and playPreviousSongInQueue before stepping;
	 * the track-stepping methods restore it when they run off either end, so they rely on the
	 * caller having set it first.
	 */
	private int lastPosition;
	/**
	 * Same songs as the queue in random order, rebuilt by addToQueue while shuffle is on and by
	 * setShuffleMode(true), and trimmed by removeFromShuffleQueue; stays null until first built.
	 */
	private List<ListModel> shuffleQueue;
	/**
	 * Index in shuffleQueue of the song last returned in shuffle mode; -1 means none yet, so the
	 * next forward step lands on index 0.
	 */
	private int shuffleQueueOffset = -1;
	
	/**
	 * Created lazily on first call, with no locking around the check.
	 */
	public static MediaManager getInstance(){
		if(instance == null){
			instance = new MediaManager();
		}
		
		return instance;
	}

	/**
	 * Returns a new list and leaves `elements` untouched. Each element is inserted at a randomly
	 * chosen index among those already placed, the end included; the first goes in at index 0.
	 */
	public List<ListModel> shuffle(List<ListModel> elements){
		Random random = new Random();
		int size = elements.size();
		List<ListModel> newElements = new ArrayList<ListModel>();
		for(int i = 0; i < size; i++){
			ListModel element = elements.get(i);
			int newIndex = 0;
			if(newElements.size() > 0){
				// With n songs already placed there are n+1 insertion points, so nextInt(n + 1)
				// picks one; for example, with 2 placed, the third song goes to index 0, 1 or 2.
				newIndex = random.nextInt(newElements.size() + 1);
			}
			newElements.add(newIndex, element);
		}
		
		return newElements;
	}
	
	/**
	 * Get currently playing media
	 */
	public Media getCurrentlyPlaying(){
		Queue queue = MyMusicCloud.getInstance().getQueue();
		if(queue != null){
			List<ListModel> mediaList = queue.getAudios();
			// A position of -1 (empty queue) or one past the end yields null instead of an index
			// error.
			if(mediaList != null && queue.getCurrentPosition() > -1 && queue.getCurrentPosition() < mediaList.size()){
				return (Media) mediaList.get(queue.getCurrentPosition());
			}
		}
		
		return null;
	}
	
	public void playTrack(final ListModel media){
		// A new mutable list is needed because addToQueue removes cloud items from the list it
		// receives; end=false with playOffsetSong=true inserts the song just after the current one
		// and makes it current.
		final List<ListModel> medias = new ArrayList<ListModel>();
		medias.add(media);
		Queue queue = MyMusicCloud.getInstance().getQueue();
		
		if(queue != null){
			addToQueue(medias, false, true);
		}
	}

	public void addToQueue(final Media media) {
		List<ListModel> medias = new ArrayList<ListModel>();
		medias.add(media);
		addToQueue(medias, true, false);		
	}
	
	/**
	 * The caller's list is edited in place (cloud items removed), so it must support
	 * Iterator.remove.
	 */
	public void addToQueue(final List<ListModel> medias) {
		addToQueue(medias, true, false);		
	}
	
	/**
	 * Add songs to Queue.
	 * @param newSongs Medias to be added to queue
	 * @param end Append medias to end of queue 
	 * @param playOffsetSong Start playing the first added song
	 */
	public void addToQueue(final List<ListModel> newSongs, final boolean end, boolean playOffsetSong) {		
		if(newSongs != null) {
			Queue queue = MyMusicCloud.getInstance().getQueue();
			
			// Requires MyMusicCloud to hold a queue: synchronizing on null throws
			// NullPointerException.
			synchronized(queue){
				// Songs reporting isCloud are dropped from newSongs itself; if none remain, the
				// queue, player and storage are left untouched and no toast is shown.
				Iterator<ListModel> iterator = newSongs.iterator();
				while(iterator.hasNext()){
					ListModel media = iterator.next();
					if(media.isCloud()){
						 iterator.remove();
					}
				}
				
				if (newSongs != null && newSongs.size() > 0) {
					
					String downloadQStatus = MyMusicCloud.getInstance().getConfiguration("downloadQ");
					// Only the exact value "1" of the downloadQ setting sends the batch to the
					// download manager as well.
					if(downloadQStatus != null && downloadQStatus.equals("1")){
						MediaDownloadManager.getInstance().addMediasToDownloadQueue(newSongs);
					}
					
					List<ListModel> currentQueue = queue.getAudios();
					Audio currentSong = null;
					Audio songToStart = null;
					if(playOffsetSong){
						songToStart = (Audio) newSongs.get(0);
					}
					if(!currentQueue.isEmpty()){
						// The current song is remembered so the overflow case can find it again
						// after older songs are trimmed.
						currentSong = (Audio) currentQueue.get(queue.getCurrentPosition());
					}
					
					// A batch at least as large as the capacity replaces the whole queue with its
					// first getMaxElements songs; for example, with capacity 100 and 150 new
					// songs, songs 101 to 150 are not queued.
					if((newSongs.size() >= queue.getMaxElements())){
						currentQueue.clear();
						queue.setCurrentPosition(0);
						for (int i = 0; i < queue.getMaxElements(); i++) {
							Audio newSong = (Audio) newSongs.get(i);
							newSong.setOffset(i);
							queue.addAudio(newSong);
						}
					} else if(currentQueue.isEmpty()){
						queue.setCurrentPosition(0);
						for (int i = 0; i < newSongs.size(); i++) {
							Audio newSong = (Audio) newSongs.get(i);
							newSong.setOffset(i);
							queue.addAudio(newSong);
						}
					} else if((currentQueue.size() + newSongs.size()) > queue.getMaxElements()){
						
						int spaceLeft = queue.getMaxElements() - currentQueue.size();
						int overTheLimit = newSongs.size() - spaceLeft;
						
						// The later inserts are made on this sublist object, the same one handed
						// to setElements.
						currentQueue = currentQueue.subList(overTheLimit, currentQueue.size());
						queue.setElements(currentQueue);
						
						int counter = 0;
						// Offsets are renumbered so each kept song's offset equals its new index.
						for (int i = 0; i < currentQueue.size(); i++) {
							Audio newSong = (Audio) currentQueue.get(i);
							newSong.setOffset(counter++);
						}
						
						// In this case new songs always go to the end, whatever end says.
						for (int i = 0; i < newSongs.size(); i++) {
							Audio newSong = (Audio) newSongs.get(i);
							newSong.setOffset(counter);
							currentQueue.add(counter, newSong);
							counter++;
						}
						
						int selectedIndex = 0;
						if(songToStart == null || !playOffsetSong){
							if(currentSong != null){
								// lastIndexOf is used because a song can appear more than once,
								// and the newest copy is at the higher index; if the old current
								// song was trimmed away the position falls back to 0.
								selectedIndex = currentQueue.lastIndexOf(currentSong);
								if(selectedIndex == -1){
									selectedIndex = 0;
								}
							}
						} else if(songToStart != null){
							selectedIndex = currentQueue.lastIndexOf(songToStart);
							if(selectedIndex == -1){
								selectedIndex = 0;
							}
						}
						queue.setCurrentPosition(selectedIndex);
					} else {				
						// The batch fits: insert at the end, or right after the current song. For
						// example, with 5 songs, current 2 and end false, new songs take indexes
						// 3, 4 and onward, and the old songs 3 and 4 shift right.
						int counter;
						
						if(end){
							counter = currentQueue.size();
						} else {
							counter = queue.getCurrentPosition() + 1;
						}
						
						if(playOffsetSong){
							// When playing, the position points at the first inserted song before
							// the insert loop runs.
							queue.setCurrentPosition(counter);
						}
						for (int i = 0; i < newSongs.size(); i++) {
							Audio newSong = (Audio) newSongs.get(i);
							newSong.setOffset(counter);
							currentQueue.add(counter, newSong);
							counter++;
						}
					}	
					
					// setting current song to play
					if(!currentQueue.isEmpty()){
						currentSong = (Audio) currentQueue.get(queue.getCurrentPosition());
					}
					
					// If the player holds a song other than the one now current, playback is
					// forced so the player follows the queue.
					if(SongPlayer.getInstance().getMedia() != null && !SongPlayer.getInstance().getMedia().getId().equals(currentSong.getId())){
						playOffsetSong  = true;
					}
					
					// update shuffle queue
					if(SongPlayer.getInstance().isShuffle()){
						// The random order is rebuilt from the whole queue and the offset reset,
						// so the next shuffle step starts at the new order's first song.
						shuffleQueue = shuffle(currentQueue);
						shuffleQueueOffset = -1;
					}
					
					
					boolean saveAsync = false;
					// Offline, an undownloaded current song is skipped through
					// playNextSongInQueue, which saves the queue itself when it plays something;
					// only then is the save below skipped.
					if(playOffsetSong && !currentQueue.isEmpty()){
						Audio song = (Audio) currentQueue.get(queue.getCurrentPosition());
						
						if(MyMusicCloud.getInstance().isOfflineMode()){
							if(song.isDownloaded()){
								MediaManager.getInstance().play(song);
							} else {
								saveAsync = MediaManager.getInstance().playNextSongInQueue();
							}
						} else {
							MediaManager.getInstance().play(song);
						}
					}
					
					if(!saveAsync){
						saveQueue(true);
					}
					
					Utils.showToast(MyMusicCloud.getInstance().getResources().getString(R.string.songs_added_successfully_message));
				}
			}
		}
	}
	
	/**
	 * Every entry with the same id is replaced by the given object; nothing is saved or broadcast.
	 */
	public void updateElementOnQueue(final Audio audio){
		Queue queue = MyMusicCloud.getInstance().getQueue();
		
		if(queue != null){
			List<ListModel> currentQueue = queue.getAudios();
			if(currentQueue != null){
				for(int i = 0; i < currentQueue.size(); i++){
					Audio currentAudio = (Audio) currentQueue.get(i);
					if(currentAudio.getId().equals(audio.getId())){
						currentQueue.set(i, audio);
					}
				}
			}
		}
	}
	
	/**
	 * Remove media from queue
	 * @param item Model to be removed.
	 */
	@SuppressWarnings("unchecked")
	public void removeFromQueue(final Model item) {
		// Captured before removal so its new index can be looked up afterwards.
		Model currentSong = getCurrentlyPlaying();
		
		List<Model> songsToRemove = new ArrayList<Model>();
		
		if(item instanceof Audio){
			songsToRemove.add(item);
		} else if(item instanceof Album){
			// Albums and artists are expanded to their audios through the DAO; any other model
			// type removes nothing.
			songsToRemove.addAll(GenericDAO.getInstance().search(Audio.class, new AlbumFilter((Album) item), true));
		} else if(item instanceof Artist){
			songsToRemove.addAll(GenericDAO.getInstance().search(Audio.class, new ArtistFilter((Artist) item), true));
		}
		
    	Log.d("MMC", "ITEMS TO REMOVE SIZE: " + songsToRemove.size());
    	
		Queue queue = MyMusicCloud.getInstance().getQueue();
		if(queue != null){
			Log.d("MMC", "Q SIZE BEFORE REMOVAL: " +  queue.getAudios().size());
			
			synchronized(queue){
				queue.getAudios().removeAll(songsToRemove);
			}
			removeFromShuffleQueue(queue.getAudios());
			
			Log.d("MMC", "Q SIZE AFTER REMOVAL: " +  queue.getAudios().size());
			
			if(!queue.getAudios().isEmpty()){
				// If the playing song survived, the position follows it to its new index;
				// otherwise playback stops and the position goes to 0, or to -1 when the queue is
				// now empty.
				int index = songInQueue(currentSong);
				
				if(index != -1){
					queue.setCurrentPosition(index);
				} else {
					queue.setCurrentPosition(0);
					SongPlayer.getInstance().stop();
				}
			} else {
				queue.setCurrentPosition(-1);
				SongPlayer.getInstance().stop();
			}
			saveQueue(true);
		}
	}
	
	/**
	 * Drops from the shuffle order the songs no longer in the queue; the offset stays on its song.
	 */
	private void removeFromShuffleQueue(List<ListModel> mediaQueue) {
		// Walks backwards so removals never shift indexes not yet visited; a null shuffleQueue
		// makes the loop start at -1 and do nothing. With offset 3, removing index 1 moves the
		// offset to 2, still on the same song; removing the offset's own song moves it back one,
		// so the next step lands on the song that followed.
		for(int i = shuffleQueue != null ? shuffleQueue.size() - 1 : -1; i >= 0; i--){
			if(!mediaQueue.contains(shuffleQueue.get(i))){
				shuffleQueue.remove(i);
				if(i <= shuffleQueueOffset){
					shuffleQueueOffset--;
				}
			}
		}
	}
	
	/**
	 * Check if song is in queue
	 * @param model
	 * @return index of the song in queue, -1 when absent
	 */
	public int songInQueue(final Model model) {
		Queue queue = MyMusicCloud.getInstance().getQueue();
		// indexOf matches by equals and needs a non-null queue.
		return queue.getAudios().indexOf(model);
	}
	
	/**
	 * Remove media from queue
	 * @param index
	 */
	public void removeFromQueue(final int index) {
		Queue queue = MyMusicCloud.getInstance().getQueue();
		
		if(queue != null){
			// Out-of-range indexes are ignored entirely, with no save.
			if(index >= 0 && index < queue.getAudios().size()){
				synchronized(queue){
					queue.getAudios().remove(index);
				}
				removeFromShuffleQueue(queue.getAudios());
				
				if(index == queue.getCurrentPosition()){
					
					// Stepping back one lets nextTrackInQueue(true) land on the song that slid
					// into the removed slot; forced repeat wraps to the first song when the last
					// one was removed. For example, with 4 songs and current 3 removed, the
					// position becomes 2, then 3 equals the new size of 3, so it wraps to 0.
					queue.setCurrentPosition(queue.getCurrentPosition() - 1);
					Media nextInQueue = nextTrackInQueue(true);
					
					if(nextInQueue != null){
						MediaManager.getInstance().play(nextInQueue);										
					} else {
						SongPlayer.getInstance().stop();
					}
				} else if(index < queue.getCurrentPosition()){
					// Removing a song before the current one shifts the current song down by one
					// index.
					queue.setCurrentPosition(queue.getCurrentPosition() - 1);
				}
				saveQueue(true);
			}
		}
	}

	/**
	 * Save queue settings
	 */
	public void saveQueue(final boolean async) {
		Queue queue = MyMusicCloud.getInstance().getQueue();
		
		if(queue != null){
			final List<ListModel> mediaList = queue.getAudios();
			
			if(mediaList.isEmpty()){
				queue.setCurrentPosition(-1);
			}
			
			// timestampDifference is the time since the queue's own timestamp, and timestampGear
			// is set to now.
			long timestampDifference = System.currentTimeMillis() - queue.getTimestamp();
			queue.setTimestampDifference(timestampDifference);
			queue.setTimestampGear(System.currentTimeMillis());
			
			Intent intent = new Intent("com.pelratro.mmc.queueUpdated");
			// The local broadcast goes out before the store is written, on both paths.
			LocalBroadcastManager.getInstance(MyMusicCloud.getInstance()).sendBroadcast(intent);
			
			if(async){
				Thread queueSaver = new Thread(){
					public void run() {
						// The lock on this manager keeps two background saves from interleaving
						// their delete and save steps.
						synchronized(MediaManager.this){
							GenericDAO.getInstance().deleteAll(Queue.class);
							SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
							db.beginTransaction();
							// The queue lock keeps the songs from changing while they are written.
							synchronized(queue){
								GenericDAO.getInstance().save(queue, false);
							}
							db.setTransactionSuccessful();
							db.endTransaction();
						}
					}
				};
				
				queueSaver.start();
			} else {
				GenericDAO.getInstance().deleteAll(Queue.class);
				SQLiteDatabase db = Database.getInstance().openOrCreateDatabase();
				db.beginTransaction();
				GenericDAO.getInstance().save(queue, false);
				db.setTransactionSuccessful();
				db.endTransaction();
			}

			// The listener is told without waiting for a background write to finish.
			if (eventListener != null) {
				this.eventListener.onEvent(EventType.QUEUE_UPDATED);
			}
		}
	}
	
	/**
	 * Play media selected in queue.
	 */
	public void playCurrentSongInQueue() {
		Queue queue = MyMusicCloud.getInstance().getQueue();
		
		if(queue != null){
			List<ListModel> mediaList = queue.getAudios();
			if(mediaList != null && !mediaList.isEmpty()){
				// The current position must be a valid index here, because the list is only
				// checked for being non-empty.
				Media currentMedia = (Media) mediaList.get(queue.getCurrentPosition());
				if(currentMedia != null){
					saveQueue(true);
					MediaManager.getInstance().play(currentMedia);
				}
			}
		}
	}

	/**
	 * Play next song in queue.
	 */
	public boolean playNextSongInQueue() {
		return playNextSongInQueue(true);
	}
	
	/**
	 * Play next song in queue.
	 */
	public boolean playNextSongInQueue(boolean saveQueueAsync) {
	
		Queue queue = MyMusicCloud.getInstance().getQueue();
		
		if(queue != null){
			lastPosition = queue.getCurrentPosition();
			Media nextInQueue = nextTrackInQueue();
			if(nextInQueue != null){
				// If stepping left the position unchanged while the queue has more than one song
				// and repeat is off, nothing plays and false is returned; with repeat on, the same
				// song plays again.
				if(lastPosition == queue.getCurrentPosition() && queue.getAudios().size() > 1 && !SongPlayer.getInstance().isRepeat()){
					return false;
				} else {
					saveQueue(saveQueueAsync);
					MediaManager.getInstance().play(nextInQueue);
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Play previous song in queue.
	 */
	public boolean playPreviousSongInQueue() {
		return playPreviousSongInQueue(true);
	}
	/**
	 * Play previous song in queue.
	 */
	public boolean playPreviousSongInQueue(boolean saveQueueAsync) {
		Queue queue = MyMusicCloud.getInstance().getQueue();

		if(queue != null){
			lastPosition = queue.getCurrentPosition();
			Media previousInQueue = previousTrackInQueue();
			// Nothing plays unless the position actually moved; at the first song,
			// previousTrackInQueue restores lastPosition, so this returns false.
			if(previousInQueue != null && lastPosition != queue.getCurrentPosition()){
				saveQueue(saveQueueAsync);
				MediaManager.getInstance().play(previousInQueue);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Move to the previous track in queue.
	 * @return the previous track, or null when there's none.
	 */
	private Media previousTrackInQueue() {
		
		Queue queue = MyMusicCloud.getInstance().getQueue();
		
		if(queue != null){
			
			List<ListModel> mediaQueue = queue.getAudios();
			
			Media nextSong;
			int currentPosition;
			
			if(SongPlayer.getInstance().isShuffle() && mediaQueue != null && !mediaQueue.isEmpty()){
				// Backwards steps do not wrap: before the first shuffled song the offset clamps to
				// 0 and the first song is returned again.
				currentPosition = --shuffleQueueOffset; 
				
				if(currentPosition < 0){
					currentPosition = 0;
					shuffleQueueOffset = currentPosition;
				}
				
				nextSong = (Media) shuffleQueue.get(currentPosition);
				
				// Offline, undownloaded songs are skipped backwards; if none is found before the
				// start, the offset goes to 0, the queue position to the last index, and null is
				// returned.
				while(MyMusicCloud.getInstance().isOfflineMode() && !nextSong.isDownloaded()){
					currentPosition = shuffleQueueOffset - 1; 
					
					if(currentPosition < 0){
						currentPosition = 0;
						shuffleQueueOffset = currentPosition;
						queue.setCurrentPosition(mediaQueue.size() - 1);
						return null;
					}
					shuffleQueueOffset = currentPosition;
					nextSong = (Media) shuffleQueue.get(currentPosition);
				}
				
				int index = mediaQueue.indexOf(nextSong);
				// A shuffled song not found in the queue maps to position 0.
				if(index == -1){
					index = 0;
				}
				queue.setCurrentPosition(index);
				return nextSong;
				
			} else {
				
				if(mediaQueue != null && !mediaQueue.isEmpty()){
					queue.setCurrentPosition(queue.getCurrentPosition() - 1);
					
					if(queue.getCurrentPosition() >= 0 && mediaQueue.size() > 0) {
						nextSong = (Media) mediaQueue.get(queue.getCurrentPosition());
						
						// The condition reduces to offline and not downloaded; recursion keeps
						// stepping back one position at a time.
						if(MyMusicCloud.getInstance().isOfflineMode() && !(MyMusicCloud.getInstance().isOfflineMode() && nextSong.isDownloaded())){
							return previousTrackInQueue();
						} else {
							return nextSong;
						}           
					} else {
						// Before the first song the position set by the caller is restored and
						// that same song is returned.
						queue.setCurrentPosition(lastPosition);
						return (Media) mediaQueue.get(queue.getCurrentPosition());
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Move to the next track in queue.
	 * @return the next track, or null when there's none.
	 */
	private Media nextTrackInQueue() {
		return nextTrackInQueue(false);
	}
	
	private Media nextTrackInQueue(boolean forceRepeatMode) {
		Queue queue = MyMusicCloud.getInstance().getQueue();
		
		if(queue != null){
			List<ListModel> mediaQueue = queue.getAudios();
			
			Media nextSong;
			int currentPosition;
			
			if(SongPlayer.getInstance().isShuffle() && mediaQueue != null && !mediaQueue.isEmpty()){
				// Forward steps wrap: past the last shuffled song the offset returns to 0.
				currentPosition = ++shuffleQueueOffset; 
				
				if(currentPosition > (shuffleQueue.size() - 1)){
					currentPosition = 0;
					shuffleQueueOffset = currentPosition;
				}
				
				nextSong = (Media) shuffleQueue.get(currentPosition);
				
				// Offline, undownloaded songs are skipped forwards; reaching the end this way
				// returns null, with the offset at 0 and the queue position at the last index.
				while(MyMusicCloud.getInstance().isOfflineMode() && !nextSong.isDownloaded()){
					currentPosition = shuffleQueueOffset + 1; 
					
					if(currentPosition > (shuffleQueue.size() - 1)){
						currentPosition = 0;
						shuffleQueueOffset = currentPosition;
						queue.setCurrentPosition(mediaQueue.size() - 1);
						return null;
					}
					shuffleQueueOffset = currentPosition;
					nextSong = (Media) shuffleQueue.get(currentPosition);
				}
				
				int index = mediaQueue.indexOf(nextSong);
				if(index == -1){
					index = 0;
				}
				queue.setCurrentPosition(index);
				return nextSong;
				
			} else {
				
				if(mediaQueue != null && !mediaQueue.isEmpty()){
					queue.setCurrentPosition(queue.getCurrentPosition() + 1);
					
					// verify if there is a next song
					if(queue.getCurrentPosition() >= 0) {
						if(queue.getCurrentPosition() < mediaQueue.size()){
							nextSong = (Media) mediaQueue.get(queue.getCurrentPosition());
							
							if(MyMusicCloud.getInstance().isOfflineMode() && !(MyMusicCloud.getInstance().isOfflineMode() && nextSong.isDownloaded())){
								// The recursive call passes no forced repeat, so a wrap requested
								// by removeFromQueue does not carry into skipped songs.
								return nextTrackInQueue();
							} else {
								return nextSong;
							}
						} else {
							// Past the end, repeat or forceRepeatMode wraps to the first song;
							// offline it moves forward to the first downloaded one.
							if(SongPlayer.getInstance().isRepeat() || forceRepeatMode){
								currentPosition = 0;
								queue.setCurrentPosition(currentPosition);
								nextSong = (Media) mediaQueue.get(currentPosition);
								
								while(MyMusicCloud.getInstance().isOfflineMode() && !nextSong.isDownloaded()){
									currentPosition++; 
									
									if(currentPosition >= mediaQueue.size()){
										// If no song is downloaded, the caller's lastPosition is
										// restored and that song is returned.
										queue.setCurrentPosition(lastPosition);
										nextSong = (Media) mediaQueue.get(queue.getCurrentPosition());
										return nextSong;
									}
									queue.setCurrentPosition(currentPosition);
									nextSong = (Media) mediaQueue.get(currentPosition);
								}
								return nextSong;
							} else {
								// Without repeat, running off the end restores lastPosition and
								// reports no next track.
								queue.setCurrentPosition(lastPosition);
								return null;
							}
						}
					}
					
				}
			}
		}
		
		return null;
	}
	
	public Media nextMediaToDownload(){
		
		if(SongPlayer.getInstance().isShuffle()){
			// Only the next two songs after the shuffle offset are examined, and only while the
			// offset is below size minus 2; with 5 songs, offsets 0 to 2 are checked, while at 3
			// or 4 this returns null.
			int limit = shuffleQueue != null ? shuffleQueue.size() - 2 : 0;
			if(shuffleQueue != null && shuffleQueueOffset > -1 && shuffleQueueOffset < limit){
				

				//  Check next song
				int index = shuffleQueueOffset + 1;
				Audio audio = (Audio) shuffleQueue.get(index);
				
				// A song whose file already exists is marked downloaded and saved, then passed
				// over; the first song that is neither downloaded nor has a file, and is
				// downloadable, is returned.
				if(FileUtils.isFileExist(audio)){
					audio.setDownloadable(true);
					audio.setDownloaded(true);
					GenericDAO.getInstance().save(audio, false);
				} else if(!audio.isDownloaded() && audio.isDownloadable()){
					return audio;
				}
				
				// check the one after the next
				index = shuffleQueueOffset + 2;
				
				if(shuffleQueue.size() > index){
					audio = (Audio) shuffleQueue.get(index);
					if(FileUtils.isFileExist(audio)){
						audio.setDownloadable(true);
						audio.setDownloaded(true);
						GenericDAO.getInstance().save(audio, false);
					} else if(!audio.isDownloaded() && audio.isDownloadable()){
						return audio;
					}
				}
				
			}
		} else {
			Queue queue = MyMusicCloud.getInstance().getQueue();
			if(queue != null){

				List<ListModel> mediaQueue = queue.getAudios();
				if(mediaQueue != null){
					// Scans from the current song to the end, then wraps and scans the whole list
					// from the start; null means nothing is left to fetch.
					for(int i = queue.getCurrentPosition(); i < mediaQueue.size(); i++){
						Audio audio = (Audio) mediaQueue.get(i);
						
						if(FileUtils.isFileExist(audio)){
							audio.setDownloadable(true);
							audio.setDownloaded(true);
							GenericDAO.getInstance().save(audio, false);
						} else if(!audio.isDownloaded() && audio.isDownloadable()){
							return audio;
						}
					}
					
					for(int i = 0; i < mediaQueue.size(); i++){
						Audio audio = (Audio) mediaQueue.get(i);

						if(FileUtils.isFileExist(audio)){
							audio.setDownloadable(true);
							audio.setDownloaded(true);
							GenericDAO.getInstance().save(audio, false);
						} else if(!audio.isDownloaded() && audio.isDownloadable()){
							return audio;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	public void playOffset(int offset) {

		Queue queue = MyMusicCloud.getInstance().getQueue();
		
		if(queue != null){
			// The position is set and saved only when it changes; the offset is not range-checked
			// here, and the check below only guards playback.
			if(queue.getCurrentPosition() != offset){
				queue.setCurrentPosition(offset);
				saveQueue(true);
			} 
				
			if(queue.getCurrentPosition() != -1 && queue.getCurrentPosition() < queue.getAudios().size()){
				Audio a = (Audio) queue.getAudios().get(queue.getCurrentPosition());
				
				// A song the player already holds, compared by id, is not restarted; offline, an
				// undownloaded song is silently not played.
				if(SongPlayer.getInstance().getMedia() == null || !SongPlayer.getInstance().getMedia().getId().equals(a.getId())){
					if(MyMusicCloud.getInstance().isOfflineMode()){
						if(a.isDownloaded()){
							MediaManager.getInstance().play(a);
						}
					} else {
						MediaManager.getInstance().play(a);
					}
				}
			}
		}
	}
	
	/**
	 * Start MediaPlayer and play whole song.
	 */
	public void play(final Media media) {
		play(media, null);
	}
	
	/**
	 * Start MediaPlayer and play defined song.
	 * @param specificDownloadURL URL to play a preview from, or null to play the whole song
	 */
	public void play(final Media media, String specificDownloadURL) {
		// A non-null URL plays a preview through playPreview and skips the analytics events.
		if(specificDownloadURL != null){
			try {
				SongPlayer.getInstance().playPreview(media, specificDownloadURL);
			} catch (IOException e) {
				Utils.handleException("MediaManager.play", e);
			} catch (Exception e) {
				Utils.handleException("MediaManager.play", e);
			}
		} else {
			try {
                // The first full play sends ContentPlayFirst and a later one sends
                // ContentPlayMore, each once; the stored playFirst and playMore keys record that
                // they were sent.
                if(MyMusicCloud.getInstance().getConfiguration("playFirst") == null) {
                    Tracker tracker = MyMusicCloud.getInstance().getTracker();
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Registration").setAction("ContentPlayFirst").setLabel("GooglePlay").build());
                    MyMusicCloud.getInstance().setConfigurationKey("playFirst", "1");
                } else if (MyMusicCloud.getInstance().getConfiguration("playMore") == null) {
                    Tracker tracker = MyMusicCloud.getInstance().getTracker();
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Registration").setAction("ContentPlayMore").setLabel("GooglePlay").build());
                    MyMusicCloud.getInstance().setConfigurationKey("playMore", "1");
                }

				SongPlayer.getInstance().play(media);
			} catch (IOException e) {
				// Failures are passed to Utils.handleException instead of reaching the caller.
				Utils.handleException("MediaManager.play", e);
			} catch (Exception e) {
				Utils.handleException("MediaManager.play", e);
			}
		}
	}
	
	/**
	 * Toggle Media shuffle mode.
	 */
	public void setShuffleMode(boolean isShuffle) {
		Queue queue = MyMusicCloud.getInstance().getQueue();
		
		if(queue != null){
			SongPlayer.getInstance().setShuffle(isShuffle);
			List<ListModel> list = queue.getAudios();
			// Turning shuffle on builds a new random order but leaves shuffleQueueOffset as it
			// was; turning it off keeps the old order in shuffleQueue.
			if (isShuffle) {
				if(list != null){
					shuffleQueue = shuffle(list);
				}
			}
		}
	}

	/**
	 * Fires the same event as saveQueue without saving anything.
	 */
	public void reportQueueUpdatedEvent() {
		if (this.eventListener != null) {
			this.eventListener.onEvent(EventType.QUEUE_UPDATED);
		}
	}
	
	/**
	 * Set eventListener that will receive event notifications. Any listener set will be removed.
	 */
	public void setEventListener(EventListener eventListener) {
		this.eventListener = eventListener;
	}

}
