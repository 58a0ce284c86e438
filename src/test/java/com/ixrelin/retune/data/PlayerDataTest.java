/*
 * Builds DMAP bytes by hand and parses them through LibraryResponse. Each field is a four-letter
 * tag, a four-byte big-endian length, then the value. It then checks PlayerSession's reading of
 * status updates and its running clock, and LibraryInformation's up next and history lists. Before
 * each test the current database is set to id DB, because whether an item can be rated depends on
 * the database id packed into the item matching it.
 */
package com.ixrelin.retune.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.data.enums.RepeatState;
import com.ixrelin.retune.data.enums.ShuffleState;
import com.ixrelin.retune.data.enums.UpNextClearMode;
import com.ixrelin.retune.net.LibraryResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** What the player screens rest on: status updates parsed into PlayerSession, its clock, and the up next lists. */
@RunWith(RobolectricTestRunner.class)
public class PlayerDataTest {

    /**
     * The current database id; items packed with any other id count as coming from another
     * database.
     */
    private static final int DB = 41;

    @Before
    public void currentDatabase() {
        LibraryInformation.resetLibraryInformation();
        LibraryResponse.LibraryResponseObject db = new LibraryResponse.LibraryResponseObject();
        db.put("miid", DB);
        LibraryInformation.getInstance().setCurrentDatabase(new LibraryDatabase(db));
    }

    @Test
    public void statusUpdateFillsTheSessionAndReportsOnlyAChangedItem() {
        PlayerSession session = new PlayerSession();
        // The first update counts as an item change. Elapsed is total minus remaining: 240000 −
        // 180000 = 60000.
        assertTrue(session.updateSession(status(DB, 7, (byte) PlayerState.PLAYING, "Blue Morning", 240000, 180000)));
        // Taken from the cmsr field that status() always writes as 9.
        assertEquals(9, session.getRevisionNumber());
        assertEquals(PlayerState.PLAYING, session.getPlayerStatus());
        // Built from the cash byte 1 and the carp byte 2 that status() writes.
        assertEquals(ShuffleState.ON, session.getShuffleStatus());
        assertEquals(RepeatState.ALL, session.getRepeatStatus());
        assertEquals("Blue Morning", session.getSong());
        assertEquals("Nora Vale", session.getArtist());
        assertEquals("Harbour Lights", session.getAlbum());
        assertEquals(0x1A2B3C4D5EL, session.getAlbumId());
        assertEquals(7, session.getItemId());
        // canp packs four ints (database, 3, 100003, item), so the playlist id is 3 and the item
        // id is the last int, 7.
        assertEquals(3, session.getPlaylistId());
        assertEquals(240000, session.getTotal());
        assertEquals(60000, session.getElapsed());
        assertTrue(session.isVisualizerOn() && session.isGeniusSupported() && session.isGeniusShuffleSupported());
        // status() writes no station field, so the name reads as empty rather than null.
        assertEquals("", session.getRadioStationName());
        assertTrue(session.isSong() && !session.isVideo() && session.canRateItem());

        // a new title for the same item is no item change; an item of another database cannot be rated
        session.setRating(80);
        // Same database and item id 7, so only the title changed: no item change, and the rating
        // of 80 set above survives.
        assertFalse(session.updateSession(status(DB, 7, (byte) PlayerState.PLAYING, "Renamed", 240000, 180000)));
        assertEquals(80, session.getRating());
        // Database DB + 1 makes it a different item, which resets the rating to 0 and cannot be
        // rated.
        assertTrue(session.updateSession(status(DB + 1, 7, (byte) PlayerState.PLAYING, "Shared", 240000, 180000)));
        assertFalse(session.canRateItem());
        assertEquals(0, session.getRating());

        // an empty text as the last field is read too
        LibraryResponse.LibraryResponseObject emptyAlbum = (LibraryResponse.LibraryResponseObject)
                response(dmap("cmst", concat(dmap("cann", "Intro"), dmap("canl", "")))).getItem("cmst");
        // The zero-length canl field's header ends exactly at the end of the container, and it
        // must still be read as an empty string.
        assertEquals("", emptyAlbum.getString("canl"));
    }

    @Test
    public void sessionTimeRunsOnlyWhilePlayingAndStaysWithinTheItem() throws Exception {
        PlayerSession session = new PlayerSession();
        // Paused at 60000 ms elapsed (total 240000, remaining 180000).
        session.updateSession(status(DB, 7, (byte) PlayerState.PAUSED, "Blue Morning", 240000, 180000));
        Thread.sleep(30);
        session.updateSongTime();
        // While paused the clock does not advance, even after time passes.
        assertEquals(60000, session.getElapsed());

        // resuming counts on from where it paused, not from when the item started
        session.setPlayerStatus(PlayerState.PLAYING);
        Thread.sleep(30);
        session.updateSongTime();
        // After 30 ms of playing, elapsed is at least 60030; the 61000 bound leaves room for
        // timing slack.
        assertTrue(session.getElapsed() >= 60030 && session.getElapsed() < 61000);
        // Elapsed plus remaining always adds up to the item's total.
        assertEquals(240000, session.getElapsed() + session.getRemaining());

        session.seekTo(300000);
        // A seek past the end is held at the total, leaving nothing remaining.
        assertEquals(240000, session.getElapsed());
        assertEquals(0, session.getRemaining());

        // an item without a running time has no times at all
        session.updateSession(status(DB, 8, (byte) PlayerState.PLAYING, "Radio", 0, 0));
        // With total 0 status() leaves out the time fields, and every time reads as zero.
        assertEquals(0, session.getTotal() + session.getElapsed() + session.getRemaining());
    }

    @Test
    public void upNextRefreshSplitsSectionsAndKeepsItemIds() {
        LibraryInformation info = LibraryInformation.getInstance();
        // The same lists are applied twice, so a refresh must replace them rather than append;
        // three songs remain.
        for (int refresh = 0; refresh < 2; refresh++) {
            // Three entries (ids 5, 6, 9) plus a ceQS container of two sections whose counts, 1
            // and 2, cover them in order: id 5 under "Up Next", ids 6 and 9 under "Continue".
            LibraryResponse upNext = response(dmap("ceQR", dmap("mlcl", concat(entry(5, "Paper Boats"), entry(6, "Glass Garden"),
                    entry(9, "Northbound"), dmap("ceQS", concat(section("main", "Up Next", "(1)", 1),
                            section("subm", "Continue", "Road Trip", 2)))))));
            info.setUpNextSongs(upNext.getList(new String[] {"ceQR", "mlcl", "mlit"}),
                    upNext.getList(new String[] {"ceQR", "mlcl", "ceQS", "mlit"}));
        }
        List<UpNextSong> songs = info.getUpNextSongs();
        assertEquals(3, songs.size());
        // A main section clears as UP_NEXT, and its header joins label and detail with a space.
        assertEquals(UpNextClearMode.UP_NEXT, songs.get(0).getClearMode());
        assertEquals("Up Next (1)", songs.get(0).getHeader());
        // The subm section clears as RESUME_MUSIC; its header is taken by the third song, id 9.
        assertEquals(UpNextClearMode.RESUME_MUSIC, songs.get(2).getClearMode());
        assertEquals("Continue Road Trip", songs.get(2).getHeader());
        for (int x = 0; x < 3; x++) {
            // Index is the position in the list; the id is the last int packed in ceQs.
            assertEquals(x, songs.get(x).getIndex());
            assertEquals(new int[] {5, 6, 9}[x], songs.get(x).getId());
        }

        // history comes oldest first and is shown most recent first
        info.setUpNextPast(response(dmap("ceQR", dmap("mlcl", concat(entry(1, "Old"), entry(2, "Recent")))))
                .getList(new String[] {"ceQR", "mlcl", "mlit"}));
        // Given Old then Recent, the list is reversed so Recent comes first.
        assertEquals("Recent", info.getPastSongs().get(0).getName());
        // Indices follow the shown order, so Old, now second, has index 1.
        assertEquals(1, info.getPastSongs().get(1).getIndex());

        // with nothing queued only the section that continues is described
        LibraryResponse resume = response(dmap("ceQR", dmap("mlcl", concat(entry(9, "Northbound"),
                dmap("ceQS", section("subm", "Continue", "Road Trip", 1))))));
        info.setUpNextSongs(resume.getList(new String[] {"ceQR", "mlcl", "mlit"}),
                resume.getList(new String[] {"ceQR", "mlcl", "ceQS", "mlit"}));
        // With only the continuing section, the first song gets its header.
        assertEquals("Continue Road Trip", info.getUpNextSongs().get(0).getHeader());

        info.setUpNextSongs(null, null);
        // Null lists clear the stored up next songs.
        assertNull(info.getUpNextSongs());
    }

    private static LibraryResponse.LibraryResponseObject status(int db, int item, byte state, String song, int total, int remaining) {
        // Fixed fields shared by every status update. state goes in as the caps byte, and song
        // fills cann.
        byte[] fields = concat(dmap("cmsr", 9), dmap("caps", state), dmap("cash", (byte) 1), dmap("carp", (byte) 2),
                dmap("casc", (short) 1), dmap("ceGS", (byte) 1), dmap("cavs", 1), dmap("cann", song),
                dmap("cana", "Nora Vale"), dmap("canl", "Harbour Lights"), dmap("asai", 0x1A2B3C4D5EL), dmap("cmmk", 1),
                dmap("canp", ByteBuffer.allocate(16).putInt(db).putInt(3).putInt(100003).putInt(item).array()));
        // The time fields are written only for an item with a running time; cant carries the
        // remaining time.
        if (total > 0) fields = concat(fields, dmap("cast", total), dmap("cant", remaining));
        // Wrapped in a cmst container, parsed, and the parsed cmst object is returned.
        return (LibraryResponse.LibraryResponseObject) response(dmap("cmst", fields)).getItem("cmst");
    }

    private static byte[] entry(int id, String name) {
        // ceQs packs four ints like canp: database, 3, 100000 + id, and id. For id 5 that is 41,
        // 3, 100005, 5.
        return dmap("mlit", concat(dmap("ceQs", ByteBuffer.allocate(16).putInt(DB).putInt(3).putInt(100000 + id).putInt(id).array()),
                dmap("ceQn", name), dmap("ceQr", "Artist"), dmap("ceQa", "Album")));
    }

    private static byte[] section(String kind, String label, String detail, int count) {
        // A section entry: kind (main or subm), label, detail and the number of entries it covers.
        return dmap("mlit", concat(dmap("ceQk", kind), dmap("ceQl", label), dmap("ceQh", detail), dmap("ceQm", count)));
    }

    private static LibraryResponse response(byte[] bytes) {
        return new LibraryResponse("/test", bytes, false);
    }

    /** One DMAP field: a byte, short, int or long number, a string, or raw bytes (also nested fields). */
    private static byte[] dmap(String tag, Object value) {
        // Any value that is not a String, byte array, Byte, Short or Long is cast to Integer. For
        // example, dmap("cmsr", 9) gives the four tag bytes, the length 4, then 0, 0, 0, 9: 12
        // bytes in all.
        byte[] data = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8)
                : value instanceof byte[] ? (byte[]) value
                : value instanceof Byte ? new byte[] {(Byte) value}
                : value instanceof Short ? ByteBuffer.allocate(2).putShort((Short) value).array()
                : value instanceof Long ? ByteBuffer.allocate(8).putLong((Long) value).array()
                : ByteBuffer.allocate(4).putInt((Integer) value).array();
        // The tag must be exactly four ASCII characters for the eight-byte header to line up.
        return ByteBuffer.allocate(8 + data.length).put(tag.getBytes(StandardCharsets.US_ASCII)).putInt(data.length).put(data).array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Fields are laid end to end, so nesting a concat inside dmap forms a container.
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }
}
