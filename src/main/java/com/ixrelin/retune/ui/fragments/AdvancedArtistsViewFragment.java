/*
 * Specializes the inherited artist grid fragment only by returning the advanced artists layout
 * resource from getLayoutResId.
 */
package com.ixrelin.retune.ui.fragments;

import com.ixrelin.retune.R;
import com.ixrelin.retune.ui.fragments.grid.ArtistsViewWithGridFragment;

public class AdvancedArtistsViewFragment extends ArtistsViewWithGridFragment
{
    //region Class member variables
    private static final String TAG = AdvancedArtistsViewFragment.class.getSimpleName();
    //endregion

    //region Overriden Functions
    @Override
    public int getLayoutResId()
    {
        // The returned resource must contain any views the inherited fragment looks up.
        return R.layout.advanced_artists_fragment;
    }
    //endregion
}
