/*
 * Shows a list-or-grid picker. It maps a ViewAsOption to row 0 or 1 of the view_as_options array
 * and maps the tapped row back to an option for the optional listener. Both directions assume the
 * array lists the list entry first and the grid entry second. Tapping a row or Cancel dismisses
 * the dialog, and only a row tap calls the listener.
 */
package com.ixrelin.retune.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixrelin.library.data.enums.ViewAsOption;
import com.ixrelin.retune.R;

public class ViewAsListOrGridDialog extends DialogFragment {

    public static final String VIEW_AS_DIALOG_TAG = "viewAsDialog";

    private static final String SELECTED_ITEM = "selectedItem";

    // The callback
    private OnViwAsOptionChanged viewAsOptionChangedListener;

    // Our factory
    public static ViewAsListOrGridDialog newInstance(ViewAsOption selectedOption) {

        // Any option other than LIST, null included, preselects row 1, the grid row.
        ViewAsListOrGridDialog dialog = new ViewAsListOrGridDialog();
        Bundle arguments = new Bundle();

        // Assign selected item
        arguments.putInt(SELECTED_ITEM, selectedOption == ViewAsOption.LIST ? 0 : 1);

        // Assign our arguments.
        dialog.setArguments(arguments);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.view_as_title);

        // Bind the radio group
        builder.setSingleChoiceItems(R.array.view_as_options, getArguments().getInt(SELECTED_ITEM), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Reverse mapping: row 0 becomes LIST and any other row becomes GRID.
                if (viewAsOptionChangedListener != null) {
                    viewAsOptionChangedListener.onViewAsOptionChanged(ViewAsListOrGridDialog.this, i == 0 ? ViewAsOption.LIST : ViewAsOption.GRID);
                }

                ViewAsListOrGridDialog.this.dismiss();
            }
        });

        // Only have a cancel button
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel does not call the listener, so the current view mode stays as it was.
                ViewAsListOrGridDialog.this.dismiss();
            }
        });

        return builder.create();
    }

    public OnViwAsOptionChanged getViewAsOptionChangedListener() {
        return viewAsOptionChangedListener;
    }

    /**
     * Held only in this field, so it must be set again after the fragment is recreated.
     */
    public void setViewAsOptionChangedListener(OnViwAsOptionChanged viewAsOptionChangedListener) {
        this.viewAsOptionChangedListener = viewAsOptionChangedListener;
    }

    public interface OnViwAsOptionChanged
    {
        /**
         * Receives the dialog so one listener can tell which dialog fired, and the newly picked
         * option.
         */
        public void onViewAsOptionChanged(ViewAsListOrGridDialog dialog, ViewAsOption newOption);
    }
}
