/*
 * Describes a registered device for display in lists, with no table mapping: getTable, getColumns,
 * getContentValues and getModel all return null. getTitle and getSubtitle each join an app string
 * resource with the added date or the type's display value. The two nested enums turn stored
 * strings back into constants and return null for unknown text.
 */
package com.pelratro.mmc.persistence.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Device extends ListModel {

	private static final long serialVersionUID = 1L;

	private DeviceType type;
	
	private String deviceIdentifier;
	
	/**
	 * Milliseconds since the epoch, as handed to new Date in getTitle.
	 */
	private long deviceAdded;
	
	private String platform;
	
	private boolean downloadAutomatically;
	
	private DeviceStatus status;
	
	private int matchedTracks;
	
    private int scannedTracks;

	public DeviceType getType() {
		return type;
	}

	public void setType(DeviceType type) {
		this.type = type;
	}

	public String getDeviceIdentifier() {
		return deviceIdentifier;
	}

	public void setDeviceIdentifier(String deviceIdentifier) {
		this.deviceIdentifier = deviceIdentifier;
	}

	public long getDeviceAdded() {
		return deviceAdded;
	}

	public void setDeviceAdded(long deviceAdded) {
		this.deviceAdded = deviceAdded;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}
	
	public boolean isDownloadAutomatically() {
		return downloadAutomatically;
	}

	public void setDownloadAutomatically(boolean downloadAutomatically) {
		this.downloadAutomatically = downloadAutomatically;
	}

	public DeviceStatus getStatus() {
		return status;
	}

	public void setStatus(DeviceStatus status) {
		this.status = status;
	}

	public int getMatchedTracks() {
		return matchedTracks;
	}

	public void setMatchedTracks(int matchedTracks) {
		this.matchedTracks = matchedTracks;
	}

	public int getScannedTracks() {
		return scannedTracks;
	}

	public void setScannedTracks(int scannedTracks) {
		this.scannedTracks = scannedTracks;
	}

	@Override
	public String getTable() {
		return null;
	}

	@Override
	public String[] getColumns() {
		return null;
	}

	@Override
	public ContentValues getContentValues() {
		return null;
	}

	@Override
	public Model getModel(Cursor pCursor) {
		return null;
	}
	
	@Override
	public String getTitle() {
		// The month abbreviation follows the default locale. The resource text and the date are
		// joined with no separator added.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
		return MyMusicCloud.getInstance().getResources().getString(R.string.added_on).concat(sdf.format(new Date(getDeviceAdded())));
	}
	
	@Override
	public String getSubtitle() {
		// Requires a non-null type; getType().getValue() throws NullPointerException otherwise.
		return MyMusicCloud.getInstance().getResources().getString(R.string.type).concat(getType().getValue());
	}
	
	@Override
    public String getTime() {
	    return null;
	}
	
	public enum DeviceType  {
		MOBILE("Mobile"), DESKTOP("Desktop"), TV("TV");
		
		private String value;
		
		private DeviceType(String pValue) {
			value = pValue;
		}

		public String getValue() {
			return value;
		}
		
		/**
		 * Exact, case-sensitive match on the display values: "Mobile" gives MOBILE, "mobile" gives
		 * null. A null argument throws NullPointerException.
		 */
		public static DeviceType getType(String pValue) {
			return pValue.equals(MOBILE.getValue()) ? MOBILE : pValue.equals(DESKTOP.getValue()) ? DESKTOP : pValue.equals(TV.getValue()) ? TV : null;
		}
	}
	
	public enum DeviceStatus  {
		REGISTERED, MATCHING, ACTIVE;
		
		public static DeviceStatus getStatus(String pValue) {
			// Matches the constant names exactly and returns null for unknown text, where
			// Enum.valueOf would throw IllegalArgumentException.
			return pValue.equals("REGISTERED") ? REGISTERED : pValue.equals("MATCHING") ? MATCHING : pValue.equals("ACTIVE") ? ACTIVE : null;
		}
	}
}
