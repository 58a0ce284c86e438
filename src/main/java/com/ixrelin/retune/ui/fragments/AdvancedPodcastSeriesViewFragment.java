/*
 * Specializes the inherited podcast series grid fragment only by returning the advanced podcast
 * series layout resource from getLayoutResId.
 */
package com.ixrelin.retune.ui.fragments;

import com.ixrelin.retune.R;
import com.ixrelin.retune.ui.fragments.grid.PodcastSeriesViewWithGridFragment;

public class AdvancedPodcastSeriesViewFragment extends PodcastSeriesViewWithGridFragment
{
    //region Class member variables
    @SuppressWarnings("unused")
    private static final String TAG = AdvancedPodcastSeriesViewFragment.class.getSimpleName();
    //endregion

    //region Overriden Functions
    @Override
    public int getLayoutResId()
    {
        // The returned resource must contain any views the inherited fragment looks up by id.
        return R.layout.advanced_podcast_series_fragment;
    }
    //endregion
}
