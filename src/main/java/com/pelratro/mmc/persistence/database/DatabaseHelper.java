/*
 * Adapts SQLiteOpenHelper to run caller-supplied statement arrays: the create list on a new
 * database, and on version change either the update list, when moving from 17 to 18, or the drop
 * list followed by the create list.
 */
package com.pelratro.mmc.persistence.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private String[] ddlCreate;

    private String[] ddlDrop;

    private String[] ddlUpdate;

    public DatabaseHelper(Context context,  String database, int version, String[] ddlCreate, String[] ddlDrop, String[] ddlUpdate) {
        // A null cursor factory makes SQLite use its default cursors.
        super(context, database, null, version);
        this.ddlCreate = ddlCreate;
        this.ddlDrop  =  ddlDrop;
        this.ddlUpdate = ddlUpdate;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A null array is skipped, leaving the database without tables.
        if(ddlCreate != null) {
            for(int i = 0; i < ddlCreate.length; i++) {
                db.execSQL(ddlCreate[i]);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only this exact pair keeps data. For example, 16 to 18 takes the else branch, dropping
        // every table and recreating it empty.
        if(oldVersion == 17 && newVersion == 18) {
            if (ddlUpdate != null) {
                for (int i = 0; i < ddlUpdate.length; i++) {
                    db.execSQL(ddlUpdate[i]);
                }
            }
        } else {
            if (ddlDrop != null) {
                for (int i = 0; i < ddlDrop.length; i++) {
                    db.execSQL(ddlDrop[i]);
                }
            }
            onCreate(db);
        }
        // Writes the constant from Database rather than newVersion. SQLiteOpenHelper also stores
        // the new version after onUpgrade returns.
        db.setVersion(Database.DATABASE_VERSION);
    }

}
