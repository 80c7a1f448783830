/*
 * Keeps one process-wide SQLite connection for the app's local music library and builds its
 * schema. getInstance returns the lazily created singleton, openOrCreateDatabase opens the
 * database on first use through DatabaseHelper, passing it the create, drop and update statement
 * arrays below, and close releases both the helper and the connection so a later open starts
 * fresh. All access to the shared connection fields goes through synchronized methods of the one
 * instance.
 */
package com.pelratro.mmc.persistence.database;

import android.database.sqlite.SQLiteDatabase;

import com.pelratro.mmc.MyMusicCloud;

public class Database {

    /**
     * Passed to DatabaseHelper as the schema version. An on-device database at 17 is altered in
     * place, but any other older version has every table dropped and recreated, so raising this
     * without adjusting onUpgrade discards stored data.
     */
    public static final int DATABASE_VERSION = 18;

    /**
     * Name of the database file handed to SQLiteOpenHelper.
     */
    private static final String DATABASE = "MyMusicCloud";

    /**
     * Created on first getInstance call and never cleared, so every caller shares the same db and
     * helper fields.
     */
    private static Database instance;

    /**
     * Run in array order by DatabaseHelper.onCreate, both for a new database and after the drop
     * path of an upgrade. AUDIO, AUDIO_TMP and AUDIO_CLOUD have identical column lists, so a
     * column added to one leaves the three different. ARTIST_ALBUM, PLAYLIST_AUDIO and QUEUE_AUDIO
     * have no primary key, so the same pair can be inserted twice.
     */
    private static String[] DDL_CREATE = new String[] {

        "CREATE TABLE ".concat(Tables.ALBUM).concat(" (ID VARCHAR(50) PRIMARY KEY, NAME VARCHAR(50), ARTIST_NAME VARCHAR(50), COVER_CHANGE_COUNT INTEGER);"),

        "CREATE TABLE ".concat(Tables.ARTIST).concat(" (ID VARCHAR(50) PRIMARY KEY, NAME VARCHAR(50), COVER_CHANGE_COUNT INTEGER);"),

        "CREATE TABLE ".concat(Tables.ARTIST_ALBUM).concat(" (ARTIST_ID VARCHAR(50), ALBUM_ID VARCHAR(50));"),

        "CREATE TABLE ".concat(Tables.AUDIO).concat(" (ID VARCHAR(50) PRIMARY KEY, NAME VARCHAR(50), SYNCED BOOL, DURATION INTEGER, DURATION_TIME VARCHAR(5), PRICE FLOAT(10, 2), CURRENCY VARCHAR(5), DOWNLOADED BOOL, PARTIALLY_DOWNLOADED BOOL, FIRST_CHUNK_DOWNLOADED BOOL, DOWNLOAD_BLOCKED BOOL, PLAYS INTEGER, RATING INTEGER, SEQUENCE INTEGER, ALBUM_ID VARCHAR(50), ARTIST_ID VARCHAR(50), ALBUM_NAME VARCHAR(50), ARTIST_NAME VARCHAR(50), ENCRYPTED BOOL, RETRIES INTEGER, PATH VARCHAR(100), IDENTIFIED BOOL, UPLOADED BOOL, MD5 VARCHAR(100), THIRD_PARTY_ID VARCHAR(100), RELEASE_YEAR VARCHAR(10), DOWNLOADABLE BOOL, ENQUEUE_ID INTEGER);"),

        "CREATE TABLE ".concat(Tables.AUDIO_TMP).concat(" (ID VARCHAR(50) PRIMARY KEY, NAME VARCHAR(50), SYNCED BOOL, DURATION INTEGER, DURATION_TIME VARCHAR(5), PRICE FLOAT(10, 2), CURRENCY VARCHAR(5), DOWNLOADED BOOL, PARTIALLY_DOWNLOADED BOOL, FIRST_CHUNK_DOWNLOADED BOOL, DOWNLOAD_BLOCKED BOOL, PLAYS INTEGER, RATING INTEGER, SEQUENCE INTEGER, ALBUM_ID VARCHAR(50), ARTIST_ID VARCHAR(50), ALBUM_NAME VARCHAR(50), ARTIST_NAME VARCHAR(50), ENCRYPTED BOOL, RETRIES INTEGER, PATH VARCHAR(100), IDENTIFIED BOOL, UPLOADED BOOL, MD5 VARCHAR(100), THIRD_PARTY_ID VARCHAR(100), RELEASE_YEAR VARCHAR(10), DOWNLOADABLE BOOL, ENQUEUE_ID INTEGER);"),

        "CREATE TABLE ".concat(Tables.AUDIO_CLOUD).concat(" (ID VARCHAR(50) PRIMARY KEY, NAME VARCHAR(50), SYNCED BOOL, DURATION INTEGER, DURATION_TIME VARCHAR(5), PRICE FLOAT(10, 2), CURRENCY VARCHAR(5), DOWNLOADED BOOL, PARTIALLY_DOWNLOADED BOOL, FIRST_CHUNK_DOWNLOADED BOOL, DOWNLOAD_BLOCKED BOOL, PLAYS INTEGER, RATING INTEGER, SEQUENCE INTEGER, ALBUM_ID VARCHAR(50), ARTIST_ID VARCHAR(50), ALBUM_NAME VARCHAR(50), ARTIST_NAME VARCHAR(50), ENCRYPTED BOOL, RETRIES INTEGER, PATH VARCHAR(100), IDENTIFIED BOOL, UPLOADED BOOL, MD5 VARCHAR(100), THIRD_PARTY_ID VARCHAR(100), RELEASE_YEAR VARCHAR(10), DOWNLOADABLE BOOL, ENQUEUE_ID INTEGER);"),

        "CREATE TABLE ".concat(Tables.PLAYLIST).concat(" (ID VARCHAR(50) PRIMARY KEY, NAME VARCHAR(50), SIZE INTEGER, TYPE INTEGER, DYNAMIC BOOL, CLOUD BOOL);"),

        "CREATE TABLE ".concat(Tables.PLAYLIST_AUDIO).concat(" (ID VARCHAR(50), AUDIO_ID VARCHAR(50));"),

        "CREATE TABLE ".concat(Tables.QUEUE).concat(" (ID INTEGER PRIMARY KEY, MAX_ELEMENTS INTEGER, CURRENT_POSITION INTEGER, TIMESTAMP INTEGER, TIMESTAMP_SERVER INTEGER, TIMESTAMP_DIFFERENCE INTEGER, TIMESTAMP_GEAR INTEGER);"),

        "CREATE TABLE ".concat(Tables.QUEUE_AUDIO).concat(" (ID INTEGER, AUDIO_ID VARCHAR(50), OFFSET INTEGER, TIMESTAMP INTEGER);"),

        "CREATE TABLE ".concat(Tables.USER).concat(" (ID VARCHAR(50) PRIMARY KEY, USERNAME VARCHAR(50), PASSWORD VARCHAR(50), FACEBOOK_TOKEN VARCHAR(100), MSISDN VARCHAR(20), COUNTRY_CODE VARCHAR(5), FIRST_LOGIN BOOL, AUDIO_ENCRYPTED BOOL, ENCRYPTION_KEY VARCHAR(50), DEVICE_ID VARCHAR(50), VOLUME_LEVEL INTEGER, LAST_REQUEST INTEGER, AUTHENTICATED BOOL, MEDIA_LOADED BOOL, FIRST_NAME VARCHAR(50), LAST_NAME VARCHAR(50), AZERBAIJANI_USER BOOL, BAKCELL_SUBSCRIBER BOOL, BAKCELL_DIALOG_SHOWED_TIMES INTEGER, ACTIVATION_CODE VARCHAR(50), LOGOUT BOOL, JSESSIONID VARCHAR(100), CC_ENABLED BOOL, SPACE_USED INTEGER, SPACE_ALLOCATED INTEGER, TOTAL_TRACKS INTEGER, GOOGLE_TOKEN VARCHAR(100));"),

        "CREATE TABLE ".concat(Tables.STATISTICS).concat(" (ID VARCHAR(50) PRIMARY KEY, SONGS INTEGER, PLAYLISTS INTEGER, ALBUMS INTEGER, ARTISTS INTEGER);"),

        "CREATE TABLE ".concat(Tables.SEQUENCE).concat(" (ID INTEGER PRIMARY KEY);"),

        "CREATE TABLE ".concat(Tables.CONFIGURATION).concat(" (KEY VARCHAR(50) PRIMARY KEY, VALUE VARCHAR(50));")

    };

    /**
     * Covers the same fourteen tables as DDL_CREATE. IF EXISTS keeps the drop from failing when a
     * table was never created.
     */
    private static String[] DDL_DROP = new String[] {

        "DROP TABLE IF EXISTS ".concat(Tables.ALBUM),

        "DROP TABLE IF EXISTS ".concat(Tables.ARTIST),

        "DROP TABLE IF EXISTS ".concat(Tables.ARTIST_ALBUM),

        "DROP TABLE IF EXISTS ".concat(Tables.AUDIO),

        "DROP TABLE IF EXISTS ".concat(Tables.AUDIO_TMP),

        "DROP TABLE IF EXISTS ".concat(Tables.AUDIO_CLOUD),

        "DROP TABLE IF EXISTS ".concat(Tables.PLAYLIST),

        "DROP TABLE IF EXISTS ".concat(Tables.PLAYLIST_AUDIO),

        "DROP TABLE IF EXISTS ".concat(Tables.QUEUE),

        "DROP TABLE IF EXISTS ".concat(Tables.QUEUE_AUDIO),

        "DROP TABLE IF EXISTS ".concat(Tables.USER),

        "DROP TABLE IF EXISTS ".concat(Tables.STATISTICS),

        "DROP TABLE IF EXISTS ".concat(Tables.SEQUENCE),

        "DROP TABLE IF EXISTS ".concat(Tables.CONFIGURATION)

    };

    /**
     * Applied only on an upgrade from 17 to 18. It adds the COVER_CHANGE_COUNT columns that
     * DDL_CREATE already declares, so new and upgraded databases end with the same ALBUM and
     * ARTIST columns. Existing rows get NULL in the new column.
     */
    private static String[] DDL_UPDATE = new String[] {
        "ALTER TABLE ".concat(Tables.ALBUM).concat(" ADD COLUMN COVER_CHANGE_COUNT INTEGER;"),
        "ALTER TABLE ".concat(Tables.ARTIST).concat(" ADD COLUMN COVER_CHANGE_COUNT INTEGER;")
    };

    /**
     * Null until openOrCreateDatabase succeeds and again after close.
     */
    private SQLiteDatabase db;

    /**
     * Held so close can release the helper together with the connection.
     */
    private DatabaseHelper helper;

    /**
     * Synchronized so two threads racing on the first call cannot each build an instance.
     */
    public static synchronized Database getInstance() {
        if(instance == null) {
            instance = new Database();
        }
        return instance;
    }

    private Database() {

    }

    /**
     * The first call builds the helper with the application context. getWritableDatabase then runs
     * onCreate or onUpgrade if the stored version differs. Later calls return the same connection
     * until close.
     */
    public synchronized SQLiteDatabase openOrCreateDatabase() {
        if(db == null) {
            helper = new DatabaseHelper(MyMusicCloud.getInstance(), DATABASE, DATABASE_VERSION, DDL_CREATE, DDL_DROP, DDL_UPDATE);
            db = helper.getWritableDatabase();
        }
        return db;
    }

    /**
     * Acts only when both fields are set, then nulls them so the next openOrCreateDatabase
     * reopens. Any SQLiteDatabase reference a caller kept from earlier is closed by this.
     */
    public synchronized void close() {
        if(helper != null && db != null) {
            helper.close();
            db.close();
            helper = null;
            db = null;
        }
    }

}
