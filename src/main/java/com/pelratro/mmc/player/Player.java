/*
 * Wraps one Android MediaPlayer for a single media, together with optional Equalizer and BassBoost
 * effects tied to its audio session. Media that is neither downloaded nor a preview is streamed
 * from the server with prepareAsync. The stream holds the NetworkManager lock and reports to
 * SongPlayer's stream listener until onPrepared starts playback by itself. Local files are
 * prepared synchronously and wait for the caller to start them. The prepared flag decides whether
 * time, duration and seeking reach the MediaPlayer, and whether stop must still release the
 * network lock.
 */
package com.pelratro.mmc.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.filesystem.FileUtils;
import com.pelratro.mmc.persistence.model.Media;
import com.pelratro.mmc.synchronize.NetworkManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class used to reproduce a media on the OS
 *
 * 
 */
public final class Player {

	/**
	 * The wrapped MediaPlayer; stop sets it to null.
	 */
	private MediaPlayer player;
	
	private Equalizer equalizer;
	
	private BassBoost bassBoost;
	
	/**
	 * True once onPrepared fires for a stream, or right after the synchronous prepare for a file.
	 * Until then time and duration return 0 and seeks are ignored.
	 */
	private boolean prepared;
	
	/**
	 * Creates a simple player
	 * @param media the media to be played
	 * @throws IOException
	 */
	public Player(final Media media, final Runnable listener) throws FileNotFoundException, IOException {
		// Captured once: the error and prepared callbacks report to this listener, while stop
		// reads the current one from SongPlayer.
		final StreamListener streamListener = SongPlayer.getInstance().getStreamListener();

		player = new MediaPlayer();
		player.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Releases the player before running the caller's listener, which is for example a
				// PreviewCallback.
				mp.release();
				if (listener != null)
					listener.run();
			}
		});
		player.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Clears buffering, frees the network lock and ends the stream, so a failed stream
				// does not keep the lock held.
				mp.release();
				SongPlayer.getInstance().setBuffering(false);
				NetworkManager.getInstance().unlock();
				if (streamListener != null)
					streamListener.streamFinished();
				return false;
			}
		});
		
		// Applies the current music stream volume as this player's relative volume before any
		// source is set.
		setVolume(Player.getVolume());
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		// Streaming is chosen only when the media is neither downloaded nor a preview; everything
		// else is read from the local file.
		if (!media.isDownloaded() && !media.isPreview()) {
			if (streamListener != null) 
				streamListener.streamStarted();
			
			player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					if (streamListener != null) 
						streamListener.buffering(percent);
				}
			});
			player.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					prepared = true;
					// A stream starts playing as soon as it is prepared, with no call from the
					// owner needed.
					play();
					SongPlayer.getInstance().setBuffering(false);
					NetworkManager.getInstance().unlock();
					if (streamListener != null) 
						streamListener.streamFinished();
				}
			});
			
			String url = "http://www.streaming.example/TMusic/rest/downloadController/redirectToCdnDownload"
					.concat("/").concat(media.getId())
					.concat("/?").concat("jsessionId").concat("=").concat(NetworkManager.getInstance().getJSessionId());
			
			Uri uri = Uri.parse(url);
			player.setDataSource(MyMusicCloud.getInstance(), uri);
			loadEqualizerSettings();
			// Locked just before the async prepare; unlocked in onPrepared, in onError, or in stop
			// while still unprepared.
			NetworkManager.getInstance().lock();
			player.prepareAsync();
		} else {
			// The stream is closed right after setDataSource; MediaPlayer keeps its own duplicate
			// of the descriptor.
			try (FileInputStream in = new FileInputStream(FileUtils.getMediaUri(media))) {
				player.setDataSource(in.getFD());
			}
			// A file is prepared synchronously but not started; the caller must call play.
			player.prepare();
			loadEqualizerSettings();
			prepared = true;
		}
	}
	
	/**
	 * Stops the current song
	 */
	public void stop() {
		// An IllegalStateException, for example from a player already released by a callback, is
		// swallowed, and the rest of the cleanup is skipped.
		try {
			if (player != null){
				if(equalizer != null){
					equalizer.release();
				}
				if(bassBoost != null){
					bassBoost.release();
				}
				
				if (player.isPlaying())
					player.stop();
				player.release();
			}
			
			// An unprepared player is a stream still holding the network lock taken in the
			// constructor.
			if (!prepared)
				NetworkManager.getInstance().unlock();
			player = null;
			SongPlayer.getInstance().setBuffering(false);
			if (SongPlayer.getInstance().getStreamListener() != null)
				SongPlayer.getInstance().getStreamListener().streamFinished();
		} catch (IllegalStateException e) {
			
		}
	}
	
	/**
	 * Plays the stopped or paused song
	 */
	public void play() {
		play(null);
	}
	
	/**
	 * Plays the stopped or paused song if the current player is another
	 * @param player the previous player, stopped in the background
	 */
	public void play(final Player player) {
		if (player != null) {
			// The previous player is stopped on its own thread so its release does not hold up
			// starting this one.
			Thread t = new Thread() {
				public void run() {
					player.stop();
				}
			};
			t.start();
		}

		if (this.player != null) {
			this.player.start();
			// Effects are rebuilt after every start, replacing the instances bound to the session.
			this.loadEqualizerSettings();
		}
	}
	
	/**
	 * Pauses the player
	 */
	public void pause() {
		if (player != null)
			player.pause();
	}
	
	/**
	 * Gets the current time
	 * @return
	 */
	public int getTime() {
		if (player != null && prepared) {
			try {
				return player.getCurrentPosition();
			} catch (IllegalStateException e) {
			} catch (NullPointerException e) {
			}
		}
		return 0;
	}
	
	/**
	 * Sets the time of the current media
	 * @param time
	 */
	public void setTime(int time) {
		if (player != null && prepared) {
			try {
				player.seekTo(time);
			} catch (java.lang.IllegalStateException e) {
			}
		}
	}
	
	/**
	 * Gets the duration of the current media
	 * @return the duration in miliseconds
	 */
	public int getDuration() {
		if (player != null && prepared) {
			try {
				return player.getDuration();
			} catch (IllegalStateException e) {
			} catch (NullPointerException e) {
			}
		}
		return 0;
	}
	
	/**
	 * Set the Application volume, does not change the system volume
	 * @param volume the volume from 0 to the maximum music stream volume
	 */
	public void setVolume(int volume) {
		try {
			if (player != null) {
				final AudioManager audioManager = (AudioManager) MyMusicCloud.getInstance().getSystemService(Context.AUDIO_SERVICE);
				int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// Example: volume 7 with a stream maximum of 15 gives 0.467 on both channels,
				// which scales only this player.
				float volumeToSet = ((float) volume) / maxVolume;
				player.setVolume(volumeToSet, volumeToSet);
			}
		} catch (IllegalStateException e) {
		}
	}
	
	/**
	 * Set the volume of the of the system
	 * @param volume the volume from 0-100
	 */
	public static void setStreamVolume(int volume) {
		final AudioManager audioManager = (AudioManager) MyMusicCloud.getInstance().getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Integer math: 50 percent of a maximum of 15 gives 7.
		volume = (maxVolume * volume) / 100;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	/**
	 * Gets the volume of the music stream
	 * @return the volume from 0 to the maximum music stream volume
	 */
	public static int getVolume() {
		final AudioManager audioManager = (AudioManager) MyMusicCloud.getInstance().getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Gets the system volume
	 * @return the system volume from 0-100
	 */
	public static int getPercentageVolume() {
		final AudioManager audioManager = (AudioManager) MyMusicCloud.getInstance().getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Example: 7 of 15 gives 46, rounded down.
		return (volume * 100) / maxVolume;
	}
	
	public void loadEqualizerSettings(){
		try {
			if(equalizer != null) {
				equalizer.release();
			}
			if(bassBoost != null){
				bassBoost.release();
			}
			boolean equalizerEnabled = MyMusicCloud.getInstance().getBooleanValueByKey("EQUALIZER_ENABLED");
			if(equalizerEnabled && player != null){
				// Earlier effects are released first so reloads don't stack instances. Both
				// effects attach to this player's session with the highest priority.
				equalizer = new Equalizer(Integer.MAX_VALUE, player.getAudioSessionId());
				bassBoost = new BassBoost(Integer.MAX_VALUE, player.getAudioSessionId());
				long preset = MyMusicCloud.getInstance().getLongValueByKey("PRESET");
				
				short size = equalizer.getNumberOfPresets();
				// A PRESET equal to the number of presets means custom levels: the five stored
				// band levels go to bands 0 to 4. Any other value is used as a preset index.
				// Example: with 10 presets, PRESET 10 selects custom levels, while 3 selects
				// preset 3.
				if(preset == size){
					long[] bands = {
									MyMusicCloud.getInstance().getLongValueByKey("BAND_1_LEVEL"),
									MyMusicCloud.getInstance().getLongValueByKey("BAND_2_LEVEL"),
									MyMusicCloud.getInstance().getLongValueByKey("BAND_3_LEVEL"),
									MyMusicCloud.getInstance().getLongValueByKey("BAND_4_LEVEL"),
									MyMusicCloud.getInstance().getLongValueByKey("BAND_5_LEVEL")
									};
					
					for(short i = 0; i < bands.length; i++){
						equalizer.setBandLevel(i, (short)bands[i]);
					}
				}else{
					equalizer.usePreset((short)preset);
				}
				
				equalizer.setEnabled(true);
				
				short levelBassBoost = (short)MyMusicCloud.getInstance().getLongValueByKey("BASS_BOOST_LEVEL");
				// A stored strength of 0 or less leaves bass boost disabled.
				bassBoost.setEnabled(levelBassBoost > 0);
				bassBoost.setStrength(levelBassBoost);
			}
		} catch (Throwable e) {
			// failures while setting up the audio effects are ignored
		}
	}

	public Equalizer getEqualizer() {
		return equalizer;
	}

	public BassBoost getBassBoost() {
		return bassBoost;
	}

	public MediaPlayer getMediaPlayer() {
		return player;
	}

	public void setEqualizer(Equalizer equalizer) {
		this.equalizer = equalizer;
	}

	public void setBassBoost(BassBoost bassBoost) {
		this.bassBoost = bassBoost;
	}
	
}
