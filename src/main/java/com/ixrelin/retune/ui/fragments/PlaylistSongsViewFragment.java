/*
 * Shows a playlist's songs with the behaviour inherited from SongsViewFragment, changing only the
 * layout it inflates.
 */
package com.ixrelin.retune.ui.fragments;

import com.ixrelin.retune.R;

public class PlaylistSongsViewFragment extends SongsViewFragment {
    private static final String TAG = PlaylistSongsViewFragment.class.getSimpleName();

    public PlaylistSongsViewFragment() {
    }

    @Override
    public int getLayoutResId() {
        return R.layout.playlist_songs_fragment;
    }
}
