package com.ixrelin.retune.helpers;

import com.ixrelin.retune.R;
import com.ixrelin.retune.RetuneApplication;

/**
 * TextHelper is a helper class for returning formatted and commonly used strings for info
 * sections throughout retune
 *
 */
public class TextHelper {

    /**
     * getSongInfoText returns a string to place in the info section of a track string.
     *
     * @param artist Artist to format
     * @param album Album to format
     * @return String in the format of 'Artist - Album'
     */
    public static String getSongInfoText(String artist, String album) {
        StringBuilder songInfoString = new StringBuilder();
        // A null or empty artist becomes the localised unknown_artist string. A null or empty
        // album drops the " - " as well, e.g. ("Band", null) gives "Band".
        if (artist == null || artist.equals("")) {
            songInfoString.append(RetuneApplication.getAppContext().getString(R.string.unknown_artist));
        } else {
            songInfoString.append(artist);
        }

        if (album != null && !album.equals("")) {
            songInfoString.append(" - ");
            songInfoString.append(album);
        }
        return songInfoString.toString();
    }
}
