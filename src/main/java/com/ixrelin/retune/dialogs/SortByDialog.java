/*
 * Shows a single-choice sort picker. newInstance stores a string-array resource id and the
 * preselected row in the fragment arguments, and onCreateDialog reads them back to build an
 * AlertDialog. Tapping a row passes its index to the optional listener and then dismisses the
 * dialog; Cancel only dismisses. The listener is held in a plain field and not in the arguments,
 * so it has to be set again after the fragment is recreated.
 */
package com.ixrelin.retune.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixrelin.retune.R;

public class SortByDialog extends DialogFragment {

    public static final String SORT_BY_DIALOG_TAG = "sortByDialog";

    private static final String CHOICES = "choices";
    private static final String SELECTED_ITEM = "selectedItem";

    /**
     * Refilled from the arguments on every onCreateDialog, so they survive recreation through the
     * arguments and not through saved state.
     */
    private int choices;
    private int selectedItem;

    // The callback
    private OnSortByOptionChanged sortByOptionChangedListener;

    // Our factory
    public static SortByDialog newInstance(Integer choices, int selectedItem) {

        // choices must be an array resource id, since it goes to setSingleChoiceItems; a null
        // Integer throws NullPointerException when unboxed for the bundle.
        SortByDialog dialog = new SortByDialog();
        Bundle arguments = new Bundle();

        // Add our choices and selected item
        arguments.putInt(CHOICES, choices);
        arguments.putInt(SELECTED_ITEM, selectedItem);

        // Assign our arguments.
        dialog.setArguments(arguments);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sort_by_title);

        // Get our choices and selected item
        choices = getArguments().getInt(CHOICES);
        // Row index checked on open; -1 shows no row checked.
        selectedItem = getArguments().getInt(SELECTED_ITEM);

        // Bind the radio group
        builder.setSingleChoiceItems(choices, selectedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // i is the zero-based row in the array; with no listener the pick is dropped but
                // the dialog still closes.
                if (sortByOptionChangedListener != null) {
                    sortByOptionChangedListener.onSortByOptionChanged(SortByDialog.this, i);
                }

                SortByDialog.this.dismiss();
            }
        });

        // Only have a cancel button
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel never reaches the listener, so the caller's sort stays unchanged.
                SortByDialog.this.dismiss();
            }
        });

        return builder.create();
    }

    public OnSortByOptionChanged getSortByOptionChangedListener() {
        return sortByOptionChangedListener;
    }

    public void setSortByOptionChangedListener(OnSortByOptionChanged sortByOptionChangedListener) {
        this.sortByOptionChangedListener = sortByOptionChangedListener;
    }

    public interface OnSortByOptionChanged
    {
        /**
         * The dialog is passed back so one listener can tell which dialog fired; selection is the
         * row index, not a SongSorting value.
         */
        public void onSortByOptionChanged(SortByDialog dialog, int selection);
    }
}
