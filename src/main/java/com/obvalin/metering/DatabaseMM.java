/*
 * Keeps the recorded path in one SQLite table. Each row is a stretch from a start fix to an end
 * fix and carries the metadata of its start fix. addCurrentPathItem ends the newest row at a new
 * fix and opens a row from there, so consecutive rows chain end to start.
 * getCurrentPathItemsToUpload returns rows whose acknowledged flag is 0, and
 * updateCurrentPathItemAcknowledgedForArray sets that flag for the given ids. One helper built on
 * the application context serves every caller.
 */
package com.obvalin.metering;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.metering.datastructure.CurrentPathItem;
import com.obvalin.model.AppLocation;

import java.util.ArrayList;

/**
 * The device's store of the agent's recorded path, kept until the server has acknowledged it.
 */
public class DatabaseMM extends SQLiteOpenHelper {
    private static final String TABLE_CURRENT_PATH = "current_path";
    /**
     * The shared instance; getInstance is synchronized so concurrent callers cannot create two
     * helpers.
     */
    private static DatabaseMM databaseMM;

    private DatabaseMM(Context context) {
        // Using the application context keeps the singleton from holding on to an activity.
        super(context.getApplicationContext(), "metering.db", null, 1);
    }

    public static synchronized DatabaseMM getInstance(Context context) {
        if (databaseMM == null)
            databaseMM = new DatabaseMM(context);
        return databaseMM;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids only grow, so MAX(id) is the newest row. Flags are stored as 0 or 1,
        // and acknowledged starts at 0, which marks a row as not yet acknowledged.
        db.execSQL("CREATE TABLE " + TABLE_CURRENT_PATH + " (id INTEGER PRIMARY KEY AUTOINCREMENT, s_lat REAL, s_lng REAL,"
                + " d_lat REAL, d_lng REAL, google_path INTEGER, timestamp INTEGER, accuracy REAL, altitude REAL, speed REAL,"
                + " is_mock INTEGER, high_accuracy INTEGER, internet INTEGER, battery INTEGER, bearing REAL,"
                + " acknowledged INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The stretches the server has not acknowledged yet, oldest first.
     */
    public ArrayList<CurrentPathItem> getCurrentPathItemsToUpload() {
        ArrayList<CurrentPathItem> items = new ArrayList<>();
        // Ordered by id, which follows insertion. Try-with-resources closes the cursor even if a
        // column lookup throws.
        try (Cursor cursor = getReadableDatabase().query(TABLE_CURRENT_PATH, null, "acknowledged = ?",
                new String[]{"0"}, null, null, "id")) {
            while (cursor.moveToNext()) {
                CurrentPathItem item = new CurrentPathItem();
                item.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                item.sLatLng = new LatLng(cursor.getDouble(cursor.getColumnIndexOrThrow("s_lat")), cursor.getDouble(cursor.getColumnIndexOrThrow("s_lng")));
                // For the newest row the end still equals the start until the next fix closes it.
                item.dLatLng = new LatLng(cursor.getDouble(cursor.getColumnIndexOrThrow("d_lat")), cursor.getDouble(cursor.getColumnIndexOrThrow("d_lng")));
                item.googlePath = cursor.getInt(cursor.getColumnIndexOrThrow("google_path"));
                item.colTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                item.colAccuracy = cursor.getDouble(cursor.getColumnIndexOrThrow("accuracy"));
                item.colAltitude = cursor.getDouble(cursor.getColumnIndexOrThrow("altitude"));
                item.colSpeed = cursor.getDouble(cursor.getColumnIndexOrThrow("speed"));
                item.colIsMock = cursor.getInt(cursor.getColumnIndexOrThrow("is_mock"));
                item.colIsHighAccuracy = cursor.getInt(cursor.getColumnIndexOrThrow("high_accuracy"));
                item.colInternetAvailable = cursor.getInt(cursor.getColumnIndexOrThrow("internet"));
                item.colBatteryLevels = cursor.getInt(cursor.getColumnIndexOrThrow("battery"));
                item.colBearings = cursor.getDouble(cursor.getColumnIndexOrThrow("bearing"));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Ends the last stretch at the fix and starts a new one from it.
     */
    public void addCurrentPathItem(AppLocation appLocation) {
        android.location.Location location = appLocation.getLocation();
        SQLiteDatabase db = getWritableDatabase();
        // This update has to come before the insert, since afterwards MAX(id) would be the new
        // row. On an empty table the subquery gives NULL and no row changes. For example, when row
        // 1 starts at P, a new fix Q sets row 1's end to Q and inserts row 2 running from Q to Q.
        db.execSQL("UPDATE " + TABLE_CURRENT_PATH + " SET d_lat = ?, d_lng = ? WHERE id = (SELECT MAX(id) FROM " + TABLE_CURRENT_PATH + ")",
                new Object[]{location.getLatitude(), location.getLongitude()});
        ContentValues values = new ContentValues();
        values.put("s_lat", location.getLatitude());
        values.put("s_lng", location.getLongitude());
        values.put("d_lat", location.getLatitude());
        values.put("d_lng", location.getLongitude());
        values.put("google_path", 0);
        // The fix time in milliseconds since the epoch, as Location.getTime returns it.
        values.put("timestamp", location.getTime());
        values.put("accuracy", location.getAccuracy());
        values.put("altitude", location.getAltitude());
        values.put("speed", location.getSpeed());
        values.put("is_mock", appLocation.isMock() ? 1 : 0);
        values.put("high_accuracy", appLocation.isHighAccuracy() ? 1 : 0);
        values.put("internet", appLocation.isInternetAvailable() ? 1 : 0);
        values.put("battery", appLocation.getBatteryLevel());
        values.put("bearing", location.getBearing());
        db.insert(TABLE_CURRENT_PATH, null, values);
    }

    /**
     * Updates one row per id; unknown ids and an empty list change nothing. Passing 0 puts rows
     * back into getCurrentPathItemsToUpload.
     */
    public void updateCurrentPathItemAcknowledgedForArray(ArrayList<Long> ids, int acknowledged) {
        ContentValues values = new ContentValues();
        values.put("acknowledged", acknowledged);
        SQLiteDatabase db = getWritableDatabase();
        for (Long id : ids)
            db.update(TABLE_CURRENT_PATH, values, "id = ?", new String[]{String.valueOf(id)});
    }
}
