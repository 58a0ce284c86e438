/*
 * Checks the cue request strings CueMusicOptions builds. Before each test the library singleton is
 * reset and given one database with persistent id 0xA1, and an album, a song and a playlist are
 * built from DMAP-style key/value objects. One test turns up next on and checks the command=add
 * forms with queue filters and mode numbers. The other turns it off and checks the older
 * play-queue forms, including the spec-based form for a playlist song.
 */
package com.ixrelin.retune.data;

import static org.junit.Assert.assertEquals;

import com.ixrelin.retune.data.enums.UpNextMode;
import com.ixrelin.retune.net.LibraryResponse.LibraryResponseObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The cue strings CueMusicOptions builds, with up next and with the older play queue. */
@RunWith(RobolectricTestRunner.class)
public class CueMusicOptionsTest {

    private Album album;
    private Song song;
    private Playlist playlist;

    /**
     * Arguments alternate key and value; each key must be a String at an even position.
     */
    static LibraryResponseObject object(Object... keysAndValues) {
        LibraryResponseObject object = new LibraryResponseObject();
        for (int x = 0; x < keysAndValues.length; x += 2) object.put((String) keysAndValues[x], keysAndValues[x + 1]);
        return object;
    }

    @Before
    public void library() {
        // LibraryInformation is a shared singleton, so it is reset before and after each test to
        // keep state from leaking between tests.
        LibraryInformation.resetLibraryInformation();
        // This database's persistent id 0xA1 reappears below as srcdatabase=0xA1 and as
        // dmap.persistentid:0xA1.
        LibraryInformation.getInstance().setDatabases(List.of(object("miid", 41, "mper", 0xA1L, "mdbk", 1, "minm", "Home")));
        // a persistent id past 2^63 is sent unsigned
        album = new Album(object("miid", 3, "mper", 0xF000000000000001L, "minm", "Harbour Lights"));
        // Item id 85 appears as dmap.itemid:85; container item id 7 is used when the song is
        // picked inside a playlist.
        song = new Song(object("miid", 85, "mper", 9L, "minm", "Late Tram", "mcti", 7));
        playlist = new Playlist(object("miid", 9, "mper", 0x2BL, "minm", "Evening"));
    }

    @After
    public void reset() {
        LibraryInformation.resetLibraryInformation();
    }

    @Test
    public void withUpNextTheSelectionIsAddedWithItsFilterAndMode() {
        LibraryInformation.getInstance().setUpNext(true);
        // The album's persistent id 0xF000000000000001 is negative as a signed long; read unsigned
        // it is 15 × 2^60 + 1 = 17293822569102704641. PLAY_NEXT becomes mode=3.
        assertEquals("command=add&query='dmap.itemid:85'&queuefilter=album:17293822569102704641&mode=3&sort=album",
                CueMusicOptions.generateOptions(null, null, null, null, album, song, UpNextMode.PLAY_NEXT, false).getCueString());
        // A genre alone becomes a songgenre query with no queue filter; SHUFFLE becomes mode=2.
        assertEquals("command=add&query='daap.songgenre:Jazz'&mode=2&sort=album",
                new CueMusicOptions(new Genre("Jazz"), UpNextMode.SHUFFLE, true).getCueString());
        // a playlist wins over the other selections, and a song in it is named by its container item id
        assertEquals("command=add&query='dmap.containeritemid:7'&queuefilter=playlist:9&mode=1&sort=",
                CueMusicOptions.generateOptions(playlist, new Composer("Tom Reed"), null, null, album, song, UpNextMode.PLAY_NOW, false).getCueString());
        // A playlist on its own is added by its item id 9 as a container, with physical sort and
        // ADD_TO_UP_NEXT as mode=5.
        assertEquals("command=add&query='dmap.itemid:9'&query-modifier=containers&sort=physical&mode=5",
                new CueMusicOptions(playlist, UpNextMode.ADD_TO_UP_NEXT).getCueString());
    }

    @Test
    public void withAPlayQueueTheQueueIsReplacedUnlessAdding() {
        LibraryInformation.getInstance().setUpNext(false);
        // The song's position in the album becomes index=2 of the play command below.
        song.setAlbumLocation(2);
        // One album expression (media kind 1 or 32, joined with the album id) shared by the next
        // two expected strings.
        String album = "(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songalbumid:17293822569102704641')";
        // PLAY_NOW replaces the queue: command=play with clear-first=1, while ADD_TO_PLAY_QUEUE
        // adds from index 0 and leaves clear-first out.
        assertEquals("command=play&query=" + album + "&index=2&srcdatabase=0xA1&clear-first=1&sort=album",
                new CueMusicOptions(this.album, song, UpNextMode.PLAY_NOW).getCueString());
        assertEquals("command=add&query=" + album + "&index=0&srcdatabase=0xA1&sort=album",
                new CueMusicOptions(this.album, UpNextMode.ADD_TO_PLAY_QUEUE).getCueString());
        // adding one song names only that song
        assertEquals("command=add&query='dmap.itemid:85'&sort=album",
                new CueMusicOptions(this.album, song, UpNextMode.ADD_TO_PLAY_QUEUE).getCueString());
        // A playlist song in the older form names the database, playlist and container item as hex
        // specs: 0xA1, 0x2B and 0x7.
        assertEquals("database-spec='dmap.persistentid:0xA1'&container-spec='dmap.persistentid:0x2B'&container-item-spec='dmap.containeritemid:0x7'",
                new CueMusicOptions(playlist, song, UpNextMode.PLAY_NOW).getCueString());
    }
}
