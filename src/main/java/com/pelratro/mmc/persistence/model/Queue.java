/*
 * Holds the play queue: the defaults give id "1", a capacity, a current position and four
 * timestamps. The audios in the queue are stored in QUEUE_AUDIO, each with its own offset and
 * timestamp. getContentValuesRelationship writes one relational row per audio in list order. For
 * each relational row, getModelRelationship reloads the audio and applies that row's offset and
 * timestamp to it.
 */
package com.pelratro.mmc.persistence.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelratro.mmc.persistence.GenericDAO;

import java.util.ArrayList;
import java.util.List;

public class Queue extends Model {

	private static final long serialVersionUID = 1L;

	private int maxElements;

	private long timestamp;

	private long timestampServer;

	private long timestampDifference;

	private long timestampGear;

	private int currentPosition;

	public Queue() {
		// Defaults are id "1", capacity 150 and currentPosition -1 until a position is set.
		// addAudio and addAudioAt do not check maxElements.
		id = "1";
		maxElements = 150;
		currentPosition = -1;
	}

	public long getTimestampDifference() {
		return timestampDifference;
	}

	public void setTimestampDifference(long timestampDifference) {
		this.timestampDifference = timestampDifference;
	}

	/**
	 * Replaces the list reference rather than copying, so the queue then shares the caller's list
	 * and later changes on either side show in both.
	 */
	public void setElements(List<ListModel> elements) {
		this.elements = elements;
	}

	public long getTimestampServer() {
		return timestampServer;
	}

	public void setTimestampServer(long pTimestampServer) {
		this.timestampServer = pTimestampServer;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(int pPosition) {
		this.currentPosition = pPosition;
	}

	public int getMaxElements() {
		return maxElements;
	}

	public void setMaxElements(int pMaxElements) {
		this.maxElements = pMaxElements;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long pTimestamp) {
		this.timestamp = pTimestamp;
	}

	public Boolean isSequenceId() {
		return true;
	}

	@Override
	public String getTable() {
		return "QUEUE";
	}

	public String getRelationalTable() {
		return "QUEUE_AUDIO";
	}

	@Override
	public boolean hasRelationship() {
		return true;
	}

	@Override
	public boolean isRemoveRelationalTableOnSync() {
		return true;
	}

	/**
	 * Returns null instead of Model's choice, which for Queue would be column 1, MAX_ELEMENTS.
	 */
	public String getOrderByClause() {
		return null;
	}

	public void addAudio(Audio pAudio) {
		super.add(pAudio);
	}

	public void addAudioAt(Audio pAudio, int pPosition) {
		// Inserts at pPosition and shifts later audios right; currentPosition is not adjusted
		// here.
		super.addAt(pAudio, pPosition);
	}

	public List<ListModel> getAudios() {
		return getlAll();
	}

	public long getTimestampGear() {
		return timestampGear;
	}

	public void setTimestampGear(long pTimestampGear) {
		this.timestampGear = pTimestampGear;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues content = new ContentValues();
		String columns[] = getColumns();
		content.put(columns[COL_ID], getId());
		content.put(columns[COL_MAX_ELEMENTS], getMaxElements());
		content.put(columns[COL_CURRENT_POSITION], getCurrentPosition());
		content.put(columns[COL_TIMESTAMP], getTimestamp());
		content.put(columns[COL_TIMESTAMP_SERVER], getTimestampServer());
		content.put(columns[COL_TIMESTAMP_DIFFERENCE], getTimestampDifference());
		content.put(columns[COL_TIMESTAMP_GEAR], getTimestampGear());
		return content;
	}

	@Override
	public List<ContentValues> getContentValuesRelationship() {
		List<ContentValues> contents = null;

		// Returns null for an empty queue, and every element must be an Audio. Queue "1" holding
		// audio "a9" with offset 30 gives {ID=1, AUDIO_ID=a9, OFFSET=30, TIMESTAMP=<its
		// timestamp>}. No position column is written, so order is kept only by the row sequence.
		if (elements != null && !elements.isEmpty()) {
			contents = new ArrayList<ContentValues>();
			String columns[] = getColumnsRelationship();
			for (int i = 0; i < elements.size(); i++) {
				Audio audio = (Audio) elements.get(i);
				ContentValues content = new ContentValues();
				content.put(columns[COL_QUEUE_ID], getId());
				content.put(columns[COL_AUDIO_ID], audio.getId());
				content.put(columns[COL_OFFSET], audio.getOffset());
				content.put(columns[COL_TIMESTAMP_AUDIO], audio.getTimestamp());
				contents.add(content);
			}
		}

		return contents;
	}

	@Override
	public String[] getColumns() {
		return new String[] { "ID", "MAX_ELEMENTS", "CURRENT_POSITION",
				"TIMESTAMP", "TIMESTAMP_SERVER", "TIMESTAMP_DIFFERENCE",
				"TIMESTAMP_GEAR" };
	}

	@Override
	public String[] getColumnsRelationship() {
		return new String[] { "ID", "AUDIO_ID", "OFFSET", "TIMESTAMP" };
	}

	protected static final int COL_ID = 0;
	protected static final int COL_MAX_ELEMENTS = 1;
	protected static final int COL_CURRENT_POSITION = 2;
	protected static final int COL_TIMESTAMP = 3;
	protected static final int COL_TIMESTAMP_SERVER = 4;
	protected static final int COL_TIMESTAMP_DIFFERENCE = 5;
	protected static final int COL_TIMESTAMP_GEAR = 6;
	
	/**
	 * Positions in getColumnsRelationship; COL_QUEUE_ID shares 0 with COL_ID because both arrays
	 * start with ID.
	 */
	protected static final int COL_QUEUE_ID = 0;
	protected static final int COL_AUDIO_ID = 1;
	protected static final int COL_OFFSET = 2;
	protected static final int COL_TIMESTAMP_AUDIO = 3;

	@Override
	public Model getModel(Cursor pCursor) {
		Queue model = new Queue();
		// Reads ID as a number and turns it back into text, so a stored 1 becomes "1".
		model.setId(String.valueOf(pCursor.getLong(COL_ID)));
		model.setMaxElements(pCursor.getInt(COL_MAX_ELEMENTS));
		model.setCurrentPosition(pCursor.getInt(COL_CURRENT_POSITION));
		model.setTimestamp(pCursor.getLong(COL_TIMESTAMP));
		model.setTimestampServer(pCursor.getLong(COL_TIMESTAMP_SERVER));
		model.setTimestampDifference(pCursor.getLong(COL_TIMESTAMP_DIFFERENCE));
		model.setTimestampGear(pCursor.getLong(COL_TIMESTAMP_GEAR));
		return model;
	}
	
	@Override
	public Model getModelRelationship(Cursor pCursor) {
		// Assumes getById finds the audio; the result is used right away by setOffset.
		Audio audio = (Audio) GenericDAO.getInstance().getById(new Audio(pCursor.getString(COL_AUDIO_ID)), true);
		// The offset and timestamp come from the QUEUE_AUDIO row and overwrite what getById
		// loaded.
		audio.setOffset(pCursor.getInt(COL_OFFSET));
		audio.setTimestamp(pCursor.getLong(COL_TIMESTAMP_AUDIO));
		return audio;
	}
}
