/*
 * Keeps a user's account, session and storage details and maps them to one row of the USER table.
 * getColumns lists 27 columns; getContentValues writes one value per column by array index and
 * getModel reads the cursor back by the same indexes, so the order in getColumns ties the three
 * together. Several columns are written with fixed values and never read back, and some fields are
 * never persisted at all. Booleans are written as Boolean objects and read back by comparing the
 * column's string to "1".
 */
package com.pelratro.mmc.persistence.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelratro.mmc.util.Utils;

public class User extends Model {

    private static final long serialVersionUID = 1L;
    /**
     * String fields start as empty strings so getters return "" before anything is set; jsessionId
     * below has no such default and stays null until set.
     */
    private String username = "", password = "", facebookToken = "", googleToken = "", firstName = "", lastName = "";
    private boolean mediaLoaded, authenticated, logout, paymentMethodSaved;
    private long lastRequest, spaceUsed, spaceAllocated, totalTracks, numberOfConnectedDevices;
    private int userStatus, registeredFrom;
    // The session id
    private String jsessionId;
    // The device id used to recognize the user device
    private String deviceId = Utils.getDeviceId();
    // The user's country code
    private String countryCode = "";
    // Whether if it's the first login
    private boolean firstLogin = true, trial;
    /**
     * token, trial, userStatus, registeredFrom and numberOfConnectedDevices live only in memory:
     * getContentValues writes none of them and getModel leaves them at their defaults.
     */
    private String token = "";

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public boolean isMediaLoaded() {
        return mediaLoaded;
    }

    public void setMediaLoaded(boolean mediaLoaded) {
        this.mediaLoaded = mediaLoaded;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getFacebookToken() {
        return this.facebookToken;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    public boolean isFirstLogin() {
        return this.firstLogin;
    }

    public void setFirstLogin(boolean first) {
        this.firstLogin = first;
    }

    public long getLastRequest() {
        return this.lastRequest;
    }

    public void setLastRequest(long last) {
        this.lastRequest = last;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getJsessionId() {
        return this.jsessionId;
    }

    public void setJsessionId(String jsessionId) {
        this.jsessionId = jsessionId;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isLogout() {
        return logout;
    }

    public void setLogout(boolean logout) {
        this.logout = logout;
    }

    public long getSpaceUsed() {
        return spaceUsed;
    }

    public void setSpaceUsed(long spaceUsed) {
        this.spaceUsed = spaceUsed;
    }

    public long getSpaceAllocated() {
        return spaceAllocated;
    }

    public void setSpaceAllocated(long spaceAllocated) {
        this.spaceAllocated = spaceAllocated;
    }

    public long getTotalTracks() {
        return totalTracks;
    }

    public void setTotalTracks(long totalTracks) {
        this.totalTracks = totalTracks;
    }

    public boolean isTrial() {
        return trial;
    }

    public long getNumberOfConnectedDevices() {
        return numberOfConnectedDevices;
    }

    public void setNumberOfConnectedDevices(long numberOfConnectedDevices) {
        this.numberOfConnectedDevices = numberOfConnectedDevices;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public boolean isUnlimited() {
        // Compares against a fixed threshold: a spaceAllocated of 999999 or 1000000 counts as
        // unlimited, 999998 does not.
        return this.spaceAllocated >= 999999;
    }

    public boolean isPaymentMethodSaved() {
        return paymentMethodSaved;
    }

    public void setPaymentMethodSaved(boolean paymentMethodSaved) {
        this.paymentMethodSaved = paymentMethodSaved;
    }

    public String getGoogleToken() {
        return this.googleToken;
    }

    public void setGoogleToken(String googleToken) {
        this.googleToken = googleToken;
    }

    @Override
    public String getTable() {
        return "USER";
    }

    @Override
    public String getOrderByClause() {
        return null;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }

    public int getRegisteredFrom() {
        return registeredFrom;
    }

    public void setRegisteredFrom(int registeredFrom) {
        this.registeredFrom = registeredFrom;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        String[] columns = getColumns();
        // Indexes must match getColumns; columns 4, 7, 8, 10, 16, 17, 18 and 19 get fixed values
        // ("", false or 0) instead of field data, so whatever those columns held is overwritten on
        // each save.
        contentValues.put(columns[0], this.getId());
        contentValues.put(columns[1], this.getUsername());
        contentValues.put(columns[2], this.getPassword());
        contentValues.put(columns[3], this.getFacebookToken());
        contentValues.put(columns[4], "");
        contentValues.put(columns[5], this.getCountryCode());
        // The ternaries box each flag as a Boolean for ContentValues.put; getModel expects these
        // to come back as the string "1" when true.
        contentValues.put(columns[6], this.isFirstLogin() ? Boolean.TRUE : Boolean.FALSE);
        contentValues.put(columns[7], Boolean.FALSE);
        contentValues.put(columns[8], "");
        contentValues.put(columns[9], this.getDeviceId());
        contentValues.put(columns[10], Integer.valueOf(0));
        contentValues.put(columns[11], Long.valueOf(this.getLastRequest()));
        contentValues.put(columns[12], this.isAuthenticated() ? Boolean.TRUE : Boolean.FALSE);
        contentValues.put(columns[13], this.isMediaLoaded() ? Boolean.TRUE : Boolean.FALSE);
        contentValues.put(columns[14], this.getFirstName());
        contentValues.put(columns[15], this.getLastName());
        contentValues.put(columns[16], Boolean.FALSE);
        contentValues.put(columns[17], Boolean.FALSE);
        contentValues.put(columns[18], 0);
        contentValues.put(columns[19], "");
        contentValues.put(columns[20], this.isLogout() ? Boolean.TRUE : Boolean.FALSE);
        // jsessionId may still be null here, in which case the column is stored as null.
        contentValues.put(columns[21], this.getJsessionId());
        contentValues.put(columns[22], this.isPaymentMethodSaved() ? Boolean.TRUE : Boolean.FALSE);
        contentValues.put(columns[23], this.getSpaceUsed());
        contentValues.put(columns[24], this.getSpaceAllocated());
        contentValues.put(columns[25], this.getTotalTracks());
        contentValues.put(columns[26], this.getGoogleToken());
        return contentValues;
    }

    @Override
    public String[] getColumns() {
        // Position in this array is the contract with getContentValues and getModel; adding a
        // column means appending here and extending both methods with the new index.
        return new String[]{"ID", "USERNAME", "PASSWORD", "FACEBOOK_TOKEN", "MSISDN",
                "COUNTRY_CODE", "FIRST_LOGIN", "AUDIO_ENCRYPTED",
                "ENCRYPTION_KEY", "DEVICE_ID", "VOLUME_LEVEL", "LAST_REQUEST",
                "AUTHENTICATED", "MEDIA_LOADED", "FIRST_NAME", "LAST_NAME",
                "AZERBAIJANI_USER", "BAKCELL_SUBSCRIBER",
                "BAKCELL_DIALOG_SHOWED_TIMES", "ACTIVATION_CODE", "LOGOUT",
                "JSESSIONID", "CC_ENABLED", "SPACE_USED", "SPACE_ALLOCATED", "TOTAL_TRACKS",
                "GOOGLE_TOKEN"};
    }

    @Override
    public Model getModel(Cursor cursor) {
        // A fresh User is built rather than filling this one, so the instance used only to call
        // this mapper is left unchanged.
        User user = new User();
        user.setId(cursor.getString(0));
        user.setUsername(cursor.getString(1));
        user.setPassword(cursor.getString(2));
        user.setFacebookToken(cursor.getString(3));
        // Column 4 is skipped because getContentValues always writes an empty string there;
        // columns 7, 8, 10 and 16 to 19 are likewise never read.
        user.setCountryCode(cursor.getString(5));
        // Columns 6, 12 and 13 are compared with equals directly, so these three must be non-null
        // in the row; any value other than "1" reads as false.
        user.setFirstLogin(cursor.getString(6).equals("1"));
        user.setDeviceId(cursor.getString(9));
        user.setLastRequest(cursor.getLong(11));
        user.setAuthenticated(cursor.getString(12).equals("1"));
        user.setMediaLoaded(cursor.getString(13).equals("1"));
        user.setFirstName(cursor.getString(14));
        user.setLastName(cursor.getString(15));
        // Logout and payment columns are null-checked; a null logout leaves the field at its
        // default false, and a null payment column is set to false explicitly.
        String logout = cursor.getString(20);
        if (logout != null) {
            user.setLogout(logout.equals("1"));
        }
        user.setJsessionId(cursor.getString(21));
        String ccEnabled = cursor.getString(22);
        if (ccEnabled != null) {
            user.setPaymentMethodSaved(ccEnabled.equals("1"));
        } else {
            user.setPaymentMethodSaved(false);
        }
        user.setSpaceUsed(cursor.getLong(23));
        user.setSpaceAllocated(cursor.getLong(24));
        user.setTotalTracks(cursor.getLong(25));
        user.setGoogleToken(cursor.getString(26));
        return user;
    }
}
