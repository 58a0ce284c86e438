package com.ixrelin.retune.ui.components.helpers;

import android.view.MotionEvent;
import android.view.View;

import com.ixrelin.library.ui.components.ImageWithDropDown;
import com.ixrelin.retune.R;
import com.ixrelin.retune.RetuneApplication;

/**
 * Gives a list-row drop-down button a pressed look while it is touched and restores the normal
 * look otherwise.
 */
public class ListViewItemDropDownHelper
{
    //region Setup and pre-loading functions
    public static void setUpDropDownForListView(final ImageWithDropDown dropDownButton)
    {
        // Setup the drop down
        dropDownButton.setBackgroundDrawable(RetuneApplication.getThemedDrawable(R.attr.list_spinner_normal_no_press));
        // The listener only swaps the background; the click itself is handled elsewhere.
        dropDownButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Get the current action
                int action = event.getAction();

                // Depending on the action update the drawable
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        dropDownButton.setBackgroundDrawable(RetuneApplication.getThemedDrawable(R.attr.list_spinner_normal));
                        break;
                    }

                    // Keep whatever background is current while the finger drags, so the pressed
                    // look does not flicker.
                    case MotionEvent.ACTION_MOVE:
                        break;

                    // UP, CANCEL and any other action, including secondary-pointer actions,
                    // restore the unpressed background.
                    default:
                    {
                        dropDownButton.setBackgroundDrawable(RetuneApplication.getThemedDrawable(R.attr.list_spinner_normal_no_press));
                        break;
                    }
                }

                // Returning false here will not stop the parent's event from being called as well
                return false;
            }
        });
    }
    //endregion
}
