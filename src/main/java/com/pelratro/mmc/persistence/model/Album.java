/*
 * Maps rows of the ALBUM table to and from Album objects, which carry an id, name, artist name and
 * a cover change count. getColumns gives the column names in a fixed order. The COL_ constants are
 * positions in that order. getContentValues uses them to build a row to write, and getModel uses
 * them to read a cursor row back.
 */
package com.pelratro.mmc.persistence.model;

import android.content.ContentValues;
import android.database.Cursor;

public class Album extends ListModel {

	private static final long serialVersionUID = 1L;

	private String artistName;
	
	private int coverChangeCount;

	public Album() {
	}

	public Album(String pId) {
		super.id = pId;
	}

	public Album(String pId, String pName) {
		super.id = pId;
		super.name = pName;
	}

	public Album(String pId, String pName, String pArtistName) {
		super.id = pId;
		super.name = pName;
		this.artistName = pArtistName;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	@Override
	public String getTable() {
		return "ALBUM";
	}

	@Override
	public String getTitle() {
		return getName();
	}

	@Override
	public String getSubtitle() {
		// Never returns null: an album built with new Album("7", "X") has no artist and yields "".
		return getArtistName() != null ? getArtistName() : "";
	}
	
	@Override
	public String getTime() {
		return null;
	}
	
	public int getCoverChangeCount() {
		return coverChangeCount;
	}

	public void setCoverChangeCount(int pCoverChangeCount) {
		this.coverChangeCount = pCoverChangeCount;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues content = new ContentValues();
		String columns[] = getColumns();
		// Puts three of the four columns: ID, NAME and ARTIST_NAME. COVER_CHANGE_COUNT is read in
		// getModel but is not put here.
		content.put(columns[COL_ID], getId());
		content.put(columns[COL_NAME], getName());
		content.put(columns[COL_ARTIST_NAME], getArtistName());
		return content;
	}

	@Override
	public String[] getColumns() {
		return new String[] { "ID", "NAME", "ARTIST_NAME", "COVER_CHANGE_COUNT" };
	}
	
	/**
	 * Positions into getColumns. They hide Model's COL_ID and COL_NAME with the same values 0 and
	 * 1.
	 */
	protected static final int COL_ID = 0;
	protected static final int COL_NAME = 1;
	protected static final int COL_ARTIST_NAME = 2;
	protected static final int COL_COVER_CHANGE_COUNT = 3;

	@Override
	public Model getModel(Cursor pCursor) {
		Album model = new Album();
		// Reads by fixed position, so the cursor's columns must come in getColumns order;
		// COL_COVER_CHANGE_COUNT = 3 reads the fourth column.
		model.setId(pCursor.getString(COL_ID));
        model.setName(pCursor.getString(COL_NAME));
        model.setArtistName(pCursor.getString(COL_ARTIST_NAME));
        model.setCoverChangeCount(pCursor.getInt(COL_COVER_CHANGE_COUNT));
		return model;
	}
}
