package com.ixrelin.library.ui.components.helpers;

import android.view.View;

import com.ixrelin.library.R;
import com.ixrelin.library.ui.components.ItemsDisplayer;

public class ItemsDisplayerHighlightHelper
{
    /**
     * Every row that is not the highlighted one gets its background reset, so a row highlighted
     * earlier loses the color; a null row is left untouched.
     */
    public static void updateHighlightColor(View row, ItemsDisplayer itemsDisplayer, int position)
    {
        // If this is the row that needs to be highlighted, the background should be blue.
        if(itemsDisplayer.getHighlightRow() == position && row != null)
        {
            row.setBackgroundResource(R.color.holo_blue_dark);
        }
        // If this is some other row, the color should be cleared.
        else if(row != null)
        {
            row.setBackgroundResource(R.drawable.holo_button_light);
        }
    }
}
