/*
 * Specializes the inherited courses grid fragment only by returning the advanced courses layout
 * resource from getLayoutResId.
 */
package com.ixrelin.retune.ui.fragments;

import com.ixrelin.retune.R;
import com.ixrelin.retune.ui.fragments.grid.CoursesViewWithGridFragment;

public class AdvancedCoursesViewFragment extends CoursesViewWithGridFragment
{
    //region Class member variables
    @SuppressWarnings("unused")
    private static final String TAG = AdvancedCoursesViewFragment.class.getSimpleName();
    //endregion

    //region Overriden Functions
    @Override
    public int getLayoutResId()
    {
        // The returned resource must contain any views the inherited fragment looks up.
        return R.layout.advanced_courses_fragment;
    }
    //endregion
}
