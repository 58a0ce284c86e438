/*
 * Saves paired libraries through PairedLibraryDataSource, then closes and reopens it before
 * reading back, so the stored data must outlast a close. Adding a second library under an existing
 * name replaces the first rather than adding a row. The listing holds one entry per name with the
 * "Alpha" library first, and after removal the name reads back as null.
 */
package com.ixrelin.retune.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixrelin.retune.data.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PairedLibraryDataSourceTest {

    /**
     * Each field gets a distinct value, and the database id is derived from the name ("B1" gives
     * "DBB1"), so every getter can be checked after the round trip.
     */
    private static Library library(String name, String libraryName, String address) {
        Library library = new Library();
        library.setName(name);
        library.setLibraryName(libraryName);
        library.setAddress(address);
        library.setPort(3689);
        library.setDatabaseId("DB" + name);
        library.setPairingGuid("0123456789ABCDEF");
        library.setUseDatabaseId(5);
        return library;
    }

    @Test
    public void pairedLibraryIsSavedReadBackUpdatedByNameAndRemoved() {
        PairedLibraryDataSource source = new PairedLibraryDataSource(RuntimeEnvironment.getApplication());
        source.open();
        source.addPairedLibrary(library("B1", "zeta", "127.0.0.1"));
        source.addPairedLibrary(library("A1", "Alpha", "127.0.0.1"));
        source.addPairedLibrary(library("B1", "zeta", "127.0.0.2"));
        source.close();

        source.open();
        Library read = source.getLibrary("B1");
        assertEquals("zeta", read.getLibraryName());
        assertEquals("127.0.0.2", read.getAddress());
        assertEquals(3689, read.getPort());
        assertEquals("DBB1", read.getDatabaseId());
        assertEquals("0123456789ABCDEF", read.getPairingGuid());
        assertEquals(5, read.getUseDatabaseId());

        List<Library> all = source.getAllLibraries();
        assertEquals(2, all.size());
        assertEquals("Alpha", all.get(0).getLibraryName());

        // Removal is given the object read back, not the one originally added.
        source.removePairedLibrary(read);
        assertNull(source.getLibrary("B1"));
        source.close();
    }
}
