/*
 * Stores single settings as key/value string pairs in the CONFIGURATION table; the public
 * constants are the key strings callers use. getContentValues writes both columns, and getModel
 * reads them back by position.
 */
package com.pelratro.mmc.persistence.model;

import android.content.ContentValues;
import android.database.Cursor;

public class Configuration extends Model {

	private static final long serialVersionUID = 1L;

	public static final String RESUME_SCAN_AND_MATCH = "resumeScanAndMatch";
	public static final String SCAN_AND_MATCH = "scanAndMatch";
	public static final String FIRST_RUN = "firstRun";
	public static final String CURRENT_STEP = "currentStep";
	public static final String TV_ACTIVATED = "tvActivated";
	
	public static final String MEDIA_UPLOADED_COUNT = "mediaUploadedCount";
    public static final String MEDIA_IMPORTED_COUNT = "mediaImportedCount";
    public static final String PLAY_MORE = "playMore";
    public static final String PLAY_FIRST = "playFirst";
    public static final String DOWNLOAD_Q = "downloadQ";
	
	public static final String SHOW_UPLOAD_OPTION = "showUploadOption";
	
	public static final String DOWNLOAD_UPLOAD_METHOD = "uploadMethod";

	private String key;
	private String value;

	public Configuration() {
	}

	public Configuration(String pKey, String pValue) {
		this.key = pKey;
		this.value = pValue;
	}

	@Override
	public String getId() {
		return getKey();
	}

	public String getKey() {
		return key;
	}

	public void setKey(String pKey) {
		this.key = pKey;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String pValue) {
		this.value = pValue;
	}

	@Override
	public String getTable() {
		return "CONFIGURATION";
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues content = new ContentValues();
		String columns[] = getColumns();
		// ContentValues accepts a null string, so a setting with no value is written with VALUE
		// left null.
		content.put(columns[COL_KEY], getKey());
		content.put(columns[COL_VALUE], getValue());
		return content;
	}

	@Override
	public String[] getColumns() {
		// Model.getPkColumn takes column 0, here KEY. Model.getOrderByClause takes column 1, which
		// here is VALUE.
		return new String[] { "KEY", "VALUE" };
	}
	
	protected static final int COL_KEY = 0;
	protected static final int COL_VALUE = 1;

	@Override
	public Model getModel(Cursor pCursor) {
		Configuration model = new Configuration();
		// The cursor must list KEY at position 0 and VALUE at position 1.
		model.setKey(pCursor.getString(COL_KEY));
        model.setValue(pCursor.getString(COL_VALUE));
		return model;
	}
}
