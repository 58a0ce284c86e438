/*
 * Stores paired libraries as rows of a SQLite table, with the name column acting as the key for
 * lookup, update and delete. open must run before any other method, because db is set only there
 * and close sets it back to null. Reads project ALL_COLUMNS, walk the cursor and turn each row
 * into a Library through cursorToLibrary. addPairedLibrary works as an upsert by looking the name
 * up first and then either updating or inserting.
 */
package com.ixrelin.retune.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixrelin.retune.data.Library;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PairedLibraryDataSource {

    private static String TAG  = PairedLibraryDataSource.class.getSimpleName();

    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;
    /**
     * cursorToLibrary finds columns by name, so their order here does not matter, but each name it
     * reads must be listed or getColumnIndexOrThrow throws IllegalArgumentException.
     */
    private static String[] ALL_COLUMNS = {
        "name",
        "address",
        "port",
        "libraryName",
        "databaseId",
        "pairingGuid",
        "useDatabaseId"
    };

    /**
     * Only creates the helper; no database is opened until open is called.
     */
    public PairedLibraryDataSource(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * getWritableDatabase may create or upgrade the database on first use and throws
     * SQLiteException if it cannot be opened.
     */
    public void open() throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    /**
     * After this, every other method throws NullPointerException until open is called again, and a
     * second close does the same.
     */
    public void close() {
        db.close();
        db = null;
    }

    /**
     * Adding a library named A twice leaves one row, with the second call's values written by
     * updateLibrary.
     */
    public void addPairedLibrary(Library newLibrary) {

        final Library existingLibrary = getLibrary(newLibrary.getName());
        if (existingLibrary != null) {
            updateLibrary(newLibrary);
        } else {
            ContentValues values = new ContentValues();
            values.put("name", newLibrary.getName());
            values.put("address", newLibrary.getAddress());
            values.put("port", newLibrary.getPort());
            values.put("libraryName", newLibrary.getLibraryName());
            values.put("databaseId", newLibrary.getDatabaseId());
            values.put("pairingGuid", newLibrary.getPairingGuid());
            values.put("useDatabaseId", newLibrary.getUseDatabaseId());
            db.insert("TABLE_NAME", null, values);
        }
    }

    /**
     * Deletes every row with a matching name; no error if none match.
     */
    public void removePairedLibrary(Library library) {

        Log.i(TAG, "Removing library: " + library.getName());
        db.delete(
                "TABLE_NAME",
                "name=?",
                new String[] { library.getName() });
    }

    /**
     * Rows come back unordered; if two rows shared a name, the later one would replace the earlier
     * in the map.
     */
    public Map<String, Library> getAllLibrariesAsMap() {
        Map<String, Library> libraries = new HashMap<String, Library>();
        Cursor cursor = db.query("TABLE_NAME",
                ALL_COLUMNS, null, null, null, null, null);

        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty collection is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Library library = cursorToLibrary(cursor);
            libraries.put(library.getName(), library);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();
        return libraries;
    }

    public List<Library> getAllLibraries() {
        List<Library> libraries = new ArrayList<Library>();
        // Sorted case-insensitively by libraryName, not by the name key.
        Cursor cursor = db.query("TABLE_NAME",
                ALL_COLUMNS, null, null, null, null, "libraryName COLLATE NOCASE ASC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Library library = cursorToLibrary(cursor);
            libraries.add(library);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();
        return libraries;
    }

    /**
     * The argument is matched against the name column, not libraryName. The method returns null
     * when no row matches, and if several rows match, the last one read wins.
     */
    public Library getLibrary(String libraryName) {
        Library library = null;

        Cursor cursor = db.query("TABLE_NAME",
                ALL_COLUMNS, "name=?", new String[] { libraryName }, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            library = cursorToLibrary(cursor);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();
        return library;
    }

    /**
     * Rows are matched on name, so name itself cannot change through this method; a name with no
     * row updates nothing and inserts nothing.
     */
    public void updateLibrary(Library library) {
        ContentValues values = new ContentValues();
        values.put("name", library.getName());
        values.put("address", library.getAddress());
        values.put("port", library.getPort());
        values.put("libraryName", library.getLibraryName());
        values.put("databaseId", library.getDatabaseId());
        values.put("pairingGuid", library.getPairingGuid());
        values.put("useDatabaseId", library.getUseDatabaseId());

        db.update("TABLE_NAME", values, "name=?", new String[] { library.getName() });
    }

    /**
     * Reads the cursor's current row; port and useDatabaseId come back as ints, the rest as
     * strings.
     */
    private Library cursorToLibrary(Cursor cursor) {
        Library library = new Library();
        library.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        library.setAddress(cursor.getString(cursor.getColumnIndexOrThrow("address")));
        library.setPort(cursor.getInt(cursor.getColumnIndexOrThrow("port")));
        library.setLibraryName(cursor.getString(cursor.getColumnIndexOrThrow("libraryName")));
        library.setDatabaseId(cursor.getString(cursor.getColumnIndexOrThrow("databaseId")));
        library.setPairingGuid(cursor.getString(cursor.getColumnIndexOrThrow("pairingGuid")));
        library.setUseDatabaseId(cursor.getInt(cursor.getColumnIndexOrThrow("useDatabaseId")));
        return library;
    }
}
