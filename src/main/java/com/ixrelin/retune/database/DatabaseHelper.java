/*
 * Creates the database of paired libraries and its one table the first time the file is opened.
 */
package com.ixrelin.retune.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of paired libraries; its table and columns are those PairedLibraryDataSource
 * reads and writes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "libraries.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * this one is higher.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One column per field of Library, under the same names; this runs only while the file
        // does not exist yet.
        db.execSQL("CREATE TABLE TABLE_NAME (name TEXT, address TEXT, port INTEGER, "
                + "libraryName TEXT, databaseId TEXT, pairingGuid TEXT, useDatabaseId INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
