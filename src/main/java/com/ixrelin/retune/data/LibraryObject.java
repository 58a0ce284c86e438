package com.ixrelin.retune.data;

import com.ixrelin.retune.helpers.IdHelper;
import com.ixrelin.retune.net.LibraryResponse;

/**
 * The base for library items, with ids read from miid and mper. The package-private constructor
 * leaves both at 0.
 */
public class LibraryObject {
    protected int id = 0;
    protected long persistentId = 0;

    LibraryObject() {
    }

    public LibraryObject(LibraryResponse.LibraryResponseObject response) {
        id = response.getInt("miid");
        persistentId = response.getLong("mper");
    }

    /**
     * Gets the Id of this object.
     */
    public int getId() { return id; }

    /**
     * Gets the Id of this object as a String.
     */
    public String getIdAsString() { return Integer.toString(id); }

    /**
     * Gets the Persistent Id of this object.
     */
    public long getPersistentId() { return persistentId; }

    /**
     * Gets the proper string formatting of the PersistentId.
     *
     * @return The PersistentId string.
     */
    public String getPersistentIdAsString() {
        // Printed as unsigned, so a negative long is shown as the matching large positive number.
        return IdHelper.unsignedLongAsString(persistentId);
    }
}
