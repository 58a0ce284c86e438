/*
 * Specializes the inherited series grid fragment only by returning the advanced series layout
 * resource from getLayoutResId.
 */
package com.ixrelin.retune.ui.fragments;

import com.ixrelin.retune.R;
import com.ixrelin.retune.ui.fragments.grid.SeriesViewWithGridFragment;

public class AdvancedSeriesViewFragment extends SeriesViewWithGridFragment
{
    //region Class member variables
    @SuppressWarnings("unused")
    private static final String TAG = AdvancedSeriesViewFragment.class.getSimpleName();
    //endregion

    //region Overriden Functions
    @Override
    public int getLayoutResId()
    {
        // The returned resource must contain any views the inherited fragment looks up.
        return R.layout.advanced_series_fragment;
    }
    //endregion
}
