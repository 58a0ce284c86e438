package com.ixrelin.library.ui.components.fragments;

import android.app.Fragment;

import com.ixrelin.library.ui.components.activities.DialogHandlerActivity;

/**
 * Fragment that will open dialogs on the
 * activity that it is laid into.
 */
public class DialogHandlerFragment extends Fragment
{
    /**
     * Attempts to send a new dialog to the
     * DialogHandlerActivity that is hosting it.
     * @param title The title of the dialog
     * @param dialogMessage The message/body of the dialog
     * @param requestCode The request code of the dialog
     */
    public void trytToCreateAndShowDialog(int title, int dialogMessage, int requestCode)
    {
        // getActivity() is null when the fragment is detached, and instanceof is false for null,
        // so the dialog is silently dropped both then and when the host is not a
        // DialogHandlerActivity.
        if(getActivity() instanceof DialogHandlerActivity)
        {
            DialogHandlerActivity activity = (DialogHandlerActivity)getActivity();

            activity.createAndShowDialog(title, dialogMessage, requestCode);
        }
    }
}
