package com.ralnoro.mkt.mobile.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnoro.mkt.mobile.sdk.util.SLog;

/**
 * SQLite table + helper manager for offline event storage.
 *
 */
public class EventsSQLiteHelper extends SQLiteOpenHelper {

    public static final String DATABASE_TABLE = "_events";
    public static final String COLUMN_DATETIME = "_datetime"; // an integer representing the Date value of the event.
    public static final String COLUMN_OBJECTJSON = "_objectJSON"; // a string holding JSON for the event object

    private static final String DATABASE_NAME = "offline.db";
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "CREATE TABLE " 
      + DATABASE_TABLE + "(" + COLUMN_DATETIME + " INTEGER, " + COLUMN_OBJECTJSON + " BLOB NOT NULL );";

    public EventsSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SLog.w(EventsSQLiteHelper.class.getName(),
            "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
        onCreate(db);
    }

}
