/*
 * Builds four songs already in name order, hands them with three sort-header objects to a
 * LibraryDatabase, and checks the header each song gets. It then builds the fast-scroll index from
 * the same songs with SectionIndexerHelper. Letter sections come first in that index and the "#"
 * section last, while the first-row map keeps song order. The reverse lookup from a row to its
 * section index is checked as well.
 */
package com.ixrelin.retune.data;

import static com.ixrelin.retune.data.CueMusicOptionsTest.object;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixrelin.retune.net.LibraryResponse.LibraryResponseObject;
import com.ixrelin.retune.ui.components.helpers.SectionIndexerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Section headers from the library's sort headers, and the fast-scroll index built from them. */
@RunWith(RobolectricTestRunner.class)
public class SectionHeadersTest {

    @Test
    public void sortHeadersGroupTheSongsAndTheIndexPutsOtherCharactersLast() {
        List<LibraryResponseObject> songs = new ArrayList<>();
        for (String name : new String[] {"7 Bridges", "Blue Morning", "Bright Side", "Cactus Moon"}) {
            // Item ids come from the list size before each add, so they run 1 to 4 in name order.
            songs.add(object("miid", songs.size() + 1, "minm", name));
        }
        // each header covers mshn songs; one that is not a letter becomes "#"
        List<LibraryResponseObject> headers = List.of(object("mshc", "7", "mshn", 1), object("mshc", "B", "mshn", 2),
                object("mshc", "C", "mshn", 1));
        LibraryDatabase database = new LibraryDatabase(object("miid", 41, "mdbk", 1, "minm", "Home"));
        // The header counts are 1 for "7", 2 for "B" and 1 for "C", which add up to the four
        // songs, so each song receives exactly one header in list order.
        database.setSongs(songs, "name", headers);
        List<String> shown = new ArrayList<>();
        for (Song song : database.getSongs()) shown.add(song.getHeader(true));
        assertEquals(List.of("#", "B", "B", "C"), shown);

        HashMap<String, Integer> firstRows = new HashMap<>();
        String[] sections = SectionIndexerHelper.fillInSectionIndexer(database.getSongs(), firstRows, true);
        // "#" moves to the end of the sections array even though its song is row 0, so the array
        // order differs from row order.
        assertArrayEquals(new String[] {"B", "C", "#"}, sections);
        assertEquals(Map.of("#", 0, "B", 1, "C", 3), firstRows);
        // Row 3 is the "C" song and "C" sits at index 1 of the array (B=0, C=1, #=2), so the
        // lookup returns the array position, not a row-based count.
        assertEquals(1, SectionIndexerHelper.getSectionForPosition(database.getSongs(), sections, 3, true));
    }
}
