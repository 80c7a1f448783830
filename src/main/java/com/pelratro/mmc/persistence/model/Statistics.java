/*
 * Holds four counts (songs, playlists, albums, artists) plus the inherited id, and maps them to
 * and from one row of the STATISTICS table. getColumns fixes the column order, getContentValues
 * writes values by that order, and getModel reads cursor columns by the same positions, so the
 * three must change together.
 */
package com.pelratro.mmc.persistence.model;

import android.content.ContentValues;
import android.database.Cursor;

public class Statistics extends Model {

	private static final long serialVersionUID = 1L;
	private int playlists, albums, artists, songs;
	
	public int getPlaylists() {
		return playlists;
	}

	public void setPlaylists(int playlists) {
		this.playlists = playlists;
	}

	public int getAlbums() {
		return albums;
	}

	public void setAlbums(int albums) {
		this.albums = albums;
	}

	public int getArtists() {
		return artists;
	}

	public void setArtists(int artists) {
		this.artists = artists;
	}

	public int getSongs() {
		return songs;
	}

	public void setSongs(int songs) {
		this.songs = songs;
	}

	@Override
	public String getTable() {
		return "STATISTICS";
	}

	@Override
	public String getOrderByClause() {
		return null;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues content = new ContentValues();
		// Each index must name the column whose getter follows; reordering getColumns without this
		// method would store counts under the wrong names.
		String[] columns = getColumns();
		content.put(columns[0], this.getId());
		content.put(columns[1], this.getSongs());
		content.put(columns[2], this.getPlaylists());
		content.put(columns[3], this.getAlbums());
		content.put(columns[4], this.getArtists());
		return content;
	}

	@Override
	public String[] getColumns() {
		return new String[]{"ID","SONGS","PLAYLISTS","ALBUMS","ARTISTS"};
	}

	@Override
	public Model getModel(Cursor cursor) {
		// Expects the cursor on a row whose columns come in getColumns order, since values are
		// read by index 0 to 4, not by name.
		Statistics statistics = new Statistics();
        statistics.setId(cursor.getString(0));
        statistics.setSongs(cursor.getInt(1));
        statistics.setPlaylists(cursor.getInt(2));
        statistics.setAlbums(cursor.getInt(3));
        statistics.setArtists(cursor.getInt(4));
        return statistics;	
	}

	

}
