/*
 * A serializable holder for the tags of one audio file. The text fields are kept exactly as read,
 * with no parsing or checks, and the duration stays 0 unless it is set.
 */
package com.pelratro.mmc.persistence.model;

import java.io.Serializable;

/**
 * Tags read from a local file. Not persisted; sent to the server with the audio it belongs to.
 */
public class ID3 implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	/**
	 * Kept as text, so a tag value that is not a plain year passes through unchanged.
	 */
	private String releaseYear;

	private String artistName;

	private String albumName;

	/**
	 * May differ from artistName, for example on a compilation where each track has its own
	 * artist.
	 */
	private String albumArtist;

	/**
	 * Kept as read, for example "3/12".
	 */
	private String trackNumber;

	private String genreName;

	/**
	 * In seconds.
	 */
	private int duration;

	public String getName() {
		return name;
	}

	public void setName(String pName) {
		this.name = pName;
	}

	public String getReleaseYear() {
		return releaseYear;
	}

	public void setReleaseYear(String pReleaseYear) {
		this.releaseYear = pReleaseYear;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String pArtistName) {
		this.artistName = pArtistName;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String pAlbumName) {
		this.albumName = pAlbumName;
	}

	public String getAlbumArtist() {
		return albumArtist;
	}

	public void setAlbumArtist(String pAlbumArtist) {
		this.albumArtist = pAlbumArtist;
	}

	public String getTrackNumber() {
		return trackNumber;
	}

	public void setTrackNumber(String pTrackNumber) {
		this.trackNumber = pTrackNumber;
	}

	public String getGenreName() {
		return genreName;
	}

	public void setGenreName(String pGenreName) {
		this.genreName = pGenreName;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int pDuration) {
		this.duration = pDuration;
	}
}
