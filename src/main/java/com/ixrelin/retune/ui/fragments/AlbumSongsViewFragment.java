/*
 * Reuses the songs fragment unchanged except for returning the album songs layout.
 */
package com.ixrelin.retune.ui.fragments;

import com.ixrelin.retune.R;

public class AlbumSongsViewFragment extends SongsViewFragment
{
    //region Overriden functions
    @Override
    public int getLayoutResId() { return R.layout.album_songs_fragment; }
    //endregion
}
