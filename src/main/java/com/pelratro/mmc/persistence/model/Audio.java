/*
 * Maps a track between its Java fields and a row of one of three tables, chosen by the temporary
 * and cloud flags. getColumns names every column in table order, and the COL_ constants index into
 * that array both for writing (getContentValues) and for reading (getModel), so the array and the
 * constants must change together. getModel is called on an instance used as a template, and its
 * flags carry over to every row it builds.
 */
package com.pelratro.mmc.persistence.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Track row. The same columns live in AUDIO, AUDIO_TMP (isTemporary) and AUDIO_CLOUD (isCloud).
 * Columns without a field here (SYNCED, PRICE, CURRENCY, PARTIALLY_DOWNLOADED,
 * FIRST_CHUNK_DOWNLOADED, DOWNLOAD_BLOCKED, RATING, ENCRYPTED, RETRIES) are neither written nor
 * read. Offset and timestamp belong to a queue entry and are stored by Queue in QUEUE_AUDIO; the
 * Gracenote fields and the ID3 tags are only sent to the server and are not stored.
 */
public class Audio extends Media {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the id and name are stored, in ALBUM_ID and ALBUM_NAME; reading builds a new Album from
	 * those two columns.
	 */
	private Album album;

	/**
	 * Stored like the album, through ARTIST_ID and ARTIST_NAME.
	 */
	private Artist artist;

	private int sequence;

	private String md5;

	private String releaseYear;

	private int offset;

	private long timestamp;

	private String albumArtist;

	private String genre;

	private String albumGenre;

	private String mood;

	private String tempo;

	private String era;

	private String origin;

	private ID3 id3;

	public Audio() {
	}

	/**
	 * Sets the inherited id directly; FileScanner passes the file path here, so the path becomes
	 * the row's key.
	 */
	public Audio(String pId) {
		super.id = pId;
	}

	public Album getAlbum() {
		return album;
	}

	public void setAlbum(Album pAlbum) {
		this.album = pAlbum;
	}

	public Artist getArtist() {
		return artist;
	}

	public void setArtist(Artist pArtist) {
		this.artist = pArtist;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int pSequence) {
		this.sequence = pSequence;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String pMd5) {
		this.md5 = pMd5;
	}

	public String getReleaseYear() {
		return releaseYear;
	}

	public void setReleaseYear(String pReleaseYear) {
		this.releaseYear = pReleaseYear;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int pOffset) {
		this.offset = pOffset;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long pTimestamp) {
		this.timestamp = pTimestamp;
	}

	public String getAlbumArtist() {
		return albumArtist;
	}

	public void setAlbumArtist(String pAlbumArtist) {
		this.albumArtist = pAlbumArtist;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String pGenre) {
		this.genre = pGenre;
	}

	public String getAlbumGenre() {
		return albumGenre;
	}

	public void setAlbumGenre(String pAlbumGenre) {
		this.albumGenre = pAlbumGenre;
	}

	public String getMood() {
		return mood;
	}

	public void setMood(String pMood) {
		this.mood = pMood;
	}

	public String getTempo() {
		return tempo;
	}

	public void setTempo(String pTempo) {
		this.tempo = pTempo;
	}

	public String getEra() {
		return era;
	}

	public void setEra(String pEra) {
		this.era = pEra;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String pOrigin) {
		this.origin = pOrigin;
	}

	public ID3 getId3() {
		return id3;
	}

	public void setId3(ID3 pId3) {
		this.id3 = pId3;
	}

	@Override
	public String getTable() {
		// The temporary flag wins when both are set.
		if (isTemporary()) {
			return "AUDIO_TMP";
		} else if (isCloud()) {
			return "AUDIO_CLOUD";
		}
		return "AUDIO";
	}

	@Override
	public String getTitle() {
		return getName();
	}

	@Override
	public String getSubtitle() {
		// An absent artist becomes "" so list rows never show null.
		return getArtist() != null && getArtist().getName() != null ? getArtist().getName() : "";
	}

	@Override
	public String getTime() {
		// The list shows the stored duration text; it is not computed again from the number.
		return getDurationTime();
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues content = new ContentValues();
		// getColumns builds a new array on every call, so it is read once here.
		String columns[] = getColumns();
		content.put(columns[COL_ID], getId());
		content.put(columns[COL_NAME], getName());
		// Both forms of the duration are stored, the number and its text, and both are read back
		// without being recomputed.
		content.put(columns[COL_DURATION], getDuration());
		content.put(columns[COL_DURATION_TIME], getDurationTime());
		// Booleans go into SQLite as 1/0, which getModel reads back as the string "1".
		content.put(columns[COL_DOWNLOADED], isDownloaded() ? true : false);
		content.put(columns[COL_PLAYS], getPlays());
		content.put(columns[COL_SEQUENCE], getSequence());
		// A missing album or artist stores NULL in both its id and name columns; getModel still
		// builds an Album and an Artist holding those nulls.
		content.put(columns[COL_ALBUM_ID], getAlbum() != null ? getAlbum().getId() : null);
		content.put(columns[COL_ARTIST_ID], getArtist() != null ? getArtist().getId() : null);
		content.put(columns[COL_ALBUM_NAME], getAlbum() != null ? getAlbum().getName() : null);
		content.put(columns[COL_ARTIST_NAME], getArtist() != null ? getArtist().getName() : null);
		content.put(columns[COL_PATH], getPath());
		content.put(columns[COL_IDENTIFIED], isIdentified() ? true : false);
		content.put(columns[COL_UPLOADED], isUploaded() ? true : false);
		content.put(columns[COL_MD5], getMd5());
		content.put(columns[COL_THIRD_PARTY_ID], getThirdPartyId());
		content.put(columns[COL_RELEASE_YEAR], getReleaseYear());
		content.put(columns[COL_DOWNLOADABLE], isDownloadable() ? true : false);
		content.put(columns[COL_ENQUEUE_ID], getEnqueueId());
		return content;
	}

	/**
	 * The order is the DDL order of the three audio tables, because "SELECT *" queries are read
	 * with the same indexes as getColumns queries.
	 */
	@Override
	public String[] getColumns() {
		return new String[] { "ID", "NAME", "SYNCED", "DURATION", "DURATION_TIME", "PRICE",
				"CURRENCY", "DOWNLOADED", "PARTIALLY_DOWNLOADED", "FIRST_CHUNK_DOWNLOADED",
				"DOWNLOAD_BLOCKED", "PLAYS", "RATING", "SEQUENCE", "ALBUM_ID", "ARTIST_ID",
				"ALBUM_NAME", "ARTIST_NAME", "ENCRYPTED", "RETRIES", "PATH", "IDENTIFIED",
				"UPLOADED", "MD5", "THIRD_PARTY_ID", "RELEASE_YEAR", "DOWNLOADABLE", "ENQUEUE_ID" };
	}

	/**
	 * Each index must match a position in getColumns. Example: COL_PATH is 20 because the unmapped
	 * columns SYNCED, PRICE, CURRENCY and the others still take up places. COL_ID and COL_NAME
	 * come from a supertype and must point at positions 0 and 1.
	 */
	protected static final int COL_DURATION = 3;
	protected static final int COL_DURATION_TIME = 4;
	protected static final int COL_DOWNLOADED = 7;
	protected static final int COL_PLAYS = 11;
	protected static final int COL_SEQUENCE = 13;
	protected static final int COL_ALBUM_ID = 14;
	protected static final int COL_ARTIST_ID = 15;
	protected static final int COL_ALBUM_NAME = 16;
	protected static final int COL_ARTIST_NAME = 17;
	protected static final int COL_PATH = 20;
	protected static final int COL_IDENTIFIED = 21;
	protected static final int COL_UPLOADED = 22;
	protected static final int COL_MD5 = 23;
	protected static final int COL_THIRD_PARTY_ID = 24;
	protected static final int COL_RELEASE_YEAR = 25;
	protected static final int COL_DOWNLOADABLE = 26;
	protected static final int COL_ENQUEUE_ID = 27;

	/**
	 * The row keeps the table flags of the model it was read through, so saving or deleting it
	 * later goes to the same table.
	 */
	@Override
	public Model getModel(Cursor pCursor) {
		Audio model = new Audio();
		model.setTemporary(isTemporary());
		model.setCloud(isCloud());
		// Columns are read by index, so a cursor with fewer columns or in another order puts
		// values into the wrong fields.
		model.setId(pCursor.getString(COL_ID));
		model.setName(pCursor.getString(COL_NAME));
		model.setDuration(pCursor.getInt(COL_DURATION));
		model.setDurationTime(pCursor.getString(COL_DURATION_TIME));
		model.setDownloaded(isTrue(pCursor, COL_DOWNLOADED));
		model.setPlays(pCursor.getInt(COL_PLAYS));
		model.setSequence(pCursor.getInt(COL_SEQUENCE));
		// An Album and an Artist are always built, even from NULL columns, so a read row never has
		// a null album; getSubtitle still checks the artist's name.
		model.setAlbum(new Album(pCursor.getString(COL_ALBUM_ID), pCursor.getString(COL_ALBUM_NAME)));
		model.setArtist(new Artist(pCursor.getString(COL_ARTIST_ID), pCursor.getString(COL_ARTIST_NAME)));
		model.setPath(pCursor.getString(COL_PATH));
		model.setIdentified(isTrue(pCursor, COL_IDENTIFIED));
		model.setUploaded(isTrue(pCursor, COL_UPLOADED));
		model.setMd5(pCursor.getString(COL_MD5));
		model.setThirdPartyId(pCursor.getString(COL_THIRD_PARTY_ID));
		model.setReleaseYear(pCursor.getString(COL_RELEASE_YEAR));
		model.setDownloadable(isTrue(pCursor, COL_DOWNLOADABLE));
		model.setEnqueueId(pCursor.getLong(COL_ENQUEUE_ID));
		return model;
	}

	/**
	 * A NULL column counts as false; only the exact string "1" counts as true.
	 */
	private static boolean isTrue(Cursor pCursor, int pColumn) {
		// Reading as a string works because SQLite turns a stored integer 1 into "1"; a stored 0
		// gives "0", which counts as false.
		return "1".equals(pCursor.getString(pColumn));
	}
}
