/*
 * Specializes the inherited audiobook album grid fragment only by returning the advanced audiobook
 * albums layout resource from getLayoutResId.
 */
package com.ixrelin.retune.ui.fragments;

import com.ixrelin.retune.R;
import com.ixrelin.retune.ui.fragments.grid.AudioBookAlbumsViewWithGridFragment;

public class AdvancedAudioBooksAlbumViewFragment extends AudioBookAlbumsViewWithGridFragment
{
    //region Class member variables
    @SuppressWarnings("unused")
    private static final String TAG = AdvancedAudioBooksAlbumViewFragment.class.getSimpleName();
    //endregion

    //region Overriden Functions
    @Override
    public int getLayoutResId()
    {
        // The returned resource must contain any views the inherited fragment looks up by id.
        return R.layout.advanced_audiobook_albums_fragment;
    }
    //endregion
}
