/*
 * Specializes the inherited album grid fragment only by returning the advanced albums layout from
 * getLayoutResId.
 */
package com.ixrelin.retune.ui.fragments;

import com.ixrelin.retune.R;
import com.ixrelin.retune.ui.fragments.grid.AlbumsViewWithGridFragment;

public class AdvancedAlbumsViewFragment extends AlbumsViewWithGridFragment
{
    //region Class member variables
    private static final String TAG = AdvancedAlbumsViewFragment.class.getSimpleName();
    //endregion

    //region Overriden Functions
    @Override
    public int getLayoutResId()
    {
        // The returned resource must contain any views the inherited fragment looks up.
        return R.layout.advanced_albums_fragment;
    }
    //endregion
}
