/*
 * Maps PLAYLIST rows and the playlist's audios, which are stored in PLAYLIST_AUDIO. The elements
 * list holds Audio objects, and getContentValuesRelationship pairs the playlist id with each audio
 * id. getModelRelationship reloads each audio by id and, when none is found, retries with a
 * cloud-flagged probe. The dynamic and cloud flags are written as Booleans and read back by
 * comparing the stored text with "1".
 */
package com.pelratro.mmc.persistence.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelratro.mmc.persistence.GenericDAO;

import java.util.ArrayList;
import java.util.List;

public class Playlist extends ListModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to -1 until set; getOrderByClause puts -1 types after the others.
	 */
	private int type = -1;
	
	private int size;
	
	private boolean dynamic;

	public Playlist() {
	}

	public Playlist(String pId) {
		super.id = pId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int pSize) {
		size = pSize;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	@Override
	public String getTable() {
		return "PLAYLIST";
	}

	public String getRelationalTable() {
		return "PLAYLIST_AUDIO";
	}

	// Orders by type with -1 mapped to 9999, then by name
	public String getOrderByClause() {
		// With getColumns positions 3 and 1 this builds the text REPLACE(TYPE, -1,9999), NAME.
		StringBuilder orderBy = new StringBuilder("REPLACE(");
		orderBy.append(
				getColumns()[COL_TYPE]).append(", -1,9999)"
						).append(", "
						).append(getColumns()[COL_NAME]);
		return orderBy.toString();
	}
	
	@Override
	public boolean hasRelationship() {
		return true;
	}

	@Override
	public boolean isRemoveRelationalTableOnSync() {
		return true;
	}

	public void addAudio(Audio pAudio) {
		add(pAudio);
	}

	public List<ListModel> getAudios() {
		return getlAll();
	}

	@Override
	public String getTitle() {
		return getName();
	}

	@Override
	public String getSubtitle() {
		return null;
	}
	
	@Override
    public String getTime() {
	    return null;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues content = new ContentValues();
		String columns[] = getColumns();
		content.put(columns[COL_ID], getId());
		content.put(columns[COL_NAME], getName());
		content.put(columns[COL_SIZE], getSize());
		content.put(columns[COL_TYPE], getType());
		// Put as Boolean; SQLite stores it as 1 or 0, which getModel reads back as the text "1"
		// for true.
		content.put(columns[COL_DYNAMIC], isDynamic() ? true : false);
		content.put(columns[COL_CLOUD], isCloud() ? true : false);
		return content;
	}

	@Override
	public List<ContentValues> getContentValuesRelationship() {
		List<ContentValues> contents = null;

		// Returns null when the playlist has no audios. Every element must be an Audio, or the
		// cast throws ClassCastException. Playlist "p1" holding audio "a3" gives {ID=p1,
		// AUDIO_ID=a3}.
		if (elements != null && !elements.isEmpty()) {
			contents = new ArrayList<ContentValues>();
			String columns[] = getColumnsRelationship();
			for (int i = 0; i < elements.size(); i++) {
				Audio audio = (Audio) elements.get(i);
				ContentValues content = new ContentValues();
				content.put(columns[COL_PLAYLIST_ID], getId());
				content.put(columns[COL_AUDIO_ID], audio.getId());
				contents.add(content);
			}
		}

		return contents;
	}

	@Override
	public String[] getColumns() {
		return new String[] { "ID", "NAME", "SIZE",
				"TYPE", "DYNAMIC", "CLOUD" };
	}

	@Override
	public String[] getColumnsRelationship() {
		// The playlist id column in PLAYLIST_AUDIO is named ID, so it is COL_PLAYLIST_ID, not
		// Model's COL_ID, that indexes it.
		return new String[] { "ID", "AUDIO_ID" };
	}

	/**
	 * The first two index getColumnsRelationship. COL_SIZE to COL_CLOUD index getColumns, after
	 * the inherited COL_ID 0 and COL_NAME 1.
	 */
	protected static final int COL_PLAYLIST_ID = 0;
	protected static final int COL_AUDIO_ID = 1;
	protected static final int COL_SIZE = 2;
	protected static final int COL_TYPE = 3;
	protected static final int COL_DYNAMIC = 4;
	protected static final int COL_CLOUD = 5;

	@Override
	public Model getModel(Cursor pCursor) {
		Playlist model = new Playlist();
		model.setId(pCursor.getString(COL_ID));
		model.setName(pCursor.getString(COL_NAME));
		model.setSize(pCursor.getInt(COL_SIZE));
		model.setType(pCursor.getInt(COL_TYPE));

		// A null column counts as false. Any text other than "1" is also false, so "true" or "2"
		// gives false.
		String dynamic = pCursor.getString(COL_DYNAMIC);
		if (dynamic == null) {
			dynamic = "0";
		}
		model.setDynamic((dynamic.equals("1") ? true : false));
        
        String cloud = pCursor.getString(COL_CLOUD);
        if (cloud == null) {
            cloud = "0";
        }
        model.setCloud((cloud.equals("1") ? true : false));
        
		return model;
	}

	@Override
	public Model getModelRelationship(Cursor pCursor) {
		// Looks the audio up by id first. If that returns null, it retries with the same id and
		// the cloud flag set on the probe. The retry may still return null.
		Audio audio = (Audio) GenericDAO.getInstance().getById(new Audio(pCursor.getString(COL_AUDIO_ID)), true);
		if (audio == null) {
			audio = new Audio(pCursor.getString(COL_AUDIO_ID));
			audio.setCloud(true);
			audio = (Audio) GenericDAO.getInstance().getById(audio, true);
		}
		return audio;
	}
}
