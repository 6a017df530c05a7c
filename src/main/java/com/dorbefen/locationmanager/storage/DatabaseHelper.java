/*
 * Hands out one helper per process, built on the application context, so every caller shares its
 * database object. The helper creates the single locations table the first time the database
 * opens.
 */
package com.dorbefen.locationmanager.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the location store, one helper per process.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "locationmanager.db";
    /**
     * Raising this number would invoke onUpgrade, which changes nothing.
     */
    private static final int DATABASE_VERSION = 1;
    private static DatabaseHelper instance = null;

    /**
     * Synchronized so that concurrent first calls still build only one helper.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id first: claimLocations reads column 0
        db.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, json TEXT, locked INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // version 1 is the only schema
    }
}
