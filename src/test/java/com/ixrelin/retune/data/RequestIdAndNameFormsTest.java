/*
 * Checks how ids and names reach the query expressions of older-form cue requests, with up next
 * turned off. Before each test the current database is given a persistent id above Long.MAX_VALUE.
 * The first test checks that negative longs and ints come out as unsigned decimal and upper-case
 * hex. The second checks that quotes in a genre name are escaped and then percent-encoded.
 */
package com.ixrelin.retune.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrelin.retune.data.enums.UpNextMode;
import com.ixrelin.retune.net.LibraryResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Ids read from DMAP as signed numbers and names with quotes and spaces, as they end up in the
 * query expressions of cue requests (legacy form, no Up Next).
 */
@RunWith(RobolectricTestRunner.class)
public class RequestIdAndNameFormsTest {

    /**
     * Arguments alternate key and value, as in the other cue test.
     */
    private static LibraryResponse.LibraryResponseObject dmap(Object... tagsAndValues) {
        LibraryResponse.LibraryResponseObject o = new LibraryResponse.LibraryResponseObject();
        for (int x = 0; x < tagsAndValues.length; x += 2) o.put((String) tagsAndValues[x], tagsAndValues[x + 1]);
        return o;
    }

    @Before
    public void useDatabase() {
        LibraryInformation info = LibraryInformation.getInstance();
        info.setUpNext(false);
        // 0xFEDCBA9876543210 is negative as a signed long, and must still come out as the same
        // upper-case hex.
        info.setCurrentDatabase(new LibraryDatabase(dmap("miid", 41, "mper", 0xFEDCBA9876543210L, "minm", "Home", "mdbk", 1)));
    }

    @After
    public void reset() {
        LibraryInformation.resetLibraryInformation();
    }

    @Test
    public void idsPastTheSignedRangeGoOutUnsignedAndAsUpperCaseHex() {
        // mper −1 read unsigned is 2^64 − 1 = 18446744073709551615. mcti 0x80000000 is
        // Integer.MIN_VALUE as an int and 2147483648 unsigned.
        Song song = new Song(dmap("miid", 7, "mper", -1L, "mcti", 0x80000000, "minm", "Song"));
        assertEquals("18446744073709551615", song.getPersistentIdAsString());
        assertEquals("2147483648", song.getContainerIdAsString());

        Playlist playlist = new Playlist(dmap("miid", 12, "mper", 0x1A2BL, "minm", "Mix"));
        // A playlist song in the older form uses hex specs, and the negative container item id
        // goes out as 0x80000000.
        assertEquals("database-spec='dmap.persistentid:0xFEDCBA9876543210'"
                        + "&container-spec='dmap.persistentid:0x1A2B'"
                        + "&container-item-spec='dmap.containeritemid:0x80000000'",
                new CueMusicOptions(playlist, song, UpNextMode.PLAY_NOW, false).getCueString());
    }

    @Test
    public void namesKeepTheirQuotesEscapedAndSpacesEncoded() {
        String cue = new CueMusicOptions(new Genre("Rock 'n' Roll"), UpNextMode.PLAY_NOW, false).getCueString();
        // Each quote is first escaped with a backslash and then percent-encoded, so ' becomes \'
        // and then %5C%27. Spaces become %20.
        assertTrue(cue, cue.contains("+'daap.songgenre:Rock%20%5C%27n%5C%27%20Roll')"));
        // The genre request names its source database by the same upper-case hex persistent id.
        assertTrue(cue, cue.contains("&srcdatabase=0xFEDCBA9876543210&"));
    }
}
