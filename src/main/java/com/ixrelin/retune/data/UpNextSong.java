/*
 * Builds one up-next queue song from a parsed library response, reading its id from a packed byte
 * field and its text fields from four-letter keys. Header, clear mode and index are not in the
 * response and are set later through setters. clone makes a detached copy for use elsewhere, and
 * it carries artwork over only once loading has finished.
 */
package com.ixrelin.retune.data;

import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.net.LibraryResponse;

import java.nio.ByteBuffer;

public class UpNextSong extends LibraryNamedWithArtworkObject {

    private String artistName = "";
    private String albumName = "";
    private String genre = "";
    /**
     * Not read from the response; it stays empty until setHeader is called.
     */
    private String header = "";
    private String clearMode = "";

    /**
     * Used only by clone to get a blank instance whose string fields start as empty strings.
     */
    private UpNextSong() {}

    public UpNextSong(LibraryResponse.LibraryResponseObject responseObject) {

        // Without "ceQs" the id keeps whatever value the superclass gives it.
        if (responseObject.containsKey("ceQs")) {

            // ByteBuffer reads big-endian by default, so the fourth 32-bit int (bytes 12 to 15)
            // becomes the id after three skipped ints; an array shorter than 16 bytes throws
            // BufferUnderflowException.
            ByteBuffer bb = ByteBuffer.wrap(responseObject.getByteArray("ceQs"));
            bb.getInt();
            bb.getInt();
            bb.getInt();

            // Attempt to get our ID
            this.id = bb.getInt();
        }

        // Determine our name
        this.name = responseObject.getString("ceQn");
        this.artistName = responseObject.getString("ceQr");
        this.albumName = responseObject.getString("ceQa");
        this.genre = responseObject.getString("ceQg");
    }

    @Override
    public UpNextSong clone() {
        UpNextSong o = new UpNextSong();

        // Copying under the instance lock gives a consistent set of fields relative to other code
        // that locks this same object.
        synchronized (this) {
            o.id = id;
            o.name = name;
            o.artistName = artistName;
            o.albumName = albumName;
            o.index = index;
            o.genre = genre;
            o.header = header;
            o.clearMode = clearMode;
            o.loadedAsList = loadedAsList;

            // Artwork in the NOT_LOADED or LOADING state is not copied, so the copy's artwork
            // fields stay at their initial values instead of holding a half-loaded state.
            if (albumArtworkLoaded == LoadState.LOADED) {
                o.albumArtwork = albumArtwork;
                o.albumArtworkLoaded = albumArtworkLoaded;
            }
        }

        return o;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public int getIndex() {
        return index;
    }

    public String getGenre() {
        return genre;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getClearMode() {
        return clearMode;
    }

    public void setClearMode(String clearMode) {
        this.clearMode = clearMode;
    }
}
