/*
 * Builds an alert dialog showing an error message followed by a formatted error code. The
 * factories store the title, message, code and button label in the arguments Bundle and attach the
 * listener directly. onCreateDialog reads the Bundle back, takes the message from a resource or
 * from a literal string depending on which key is present, and wires the listener to the positive
 * button.
 */
package com.ixrelin.library.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixrelin.library.R;

/**
 * All dialog settings go into the arguments Bundle, which the framework keeps when it re-creates
 * the fragment. The click listener cannot, so the fragment is retained across a configuration
 * change and keeps it.
 */
public class BasicDialogFragment extends DialogFragment {
    /**
     * Held only on this instance, not in the arguments, so it lasts only as long as the retained
     * fragment does.
     */
    private DialogInterface.OnClickListener positiveClickListener;

    /**
     * Passes a null listener, so the positive button only dismisses the dialog.
     */
    public static BasicDialogFragment newInstance(int title, int errorMessage, int errorCode, int positiveButtonTitleResource){
        return newInstance(title, errorMessage, errorCode, positiveButtonTitleResource, null);
    }
    /**
     * Here the message is a string resource id, resolved against the activity when the dialog is
     * built.
     */
    public static BasicDialogFragment newInstance(int title, int errorMessage, int errorCode, int positiveButtonTitleResource, DialogInterface.OnClickListener positiveClickListener){
        BasicDialogFragment fragment = new BasicDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("errorMessageRes", errorMessage);
        args.putInt("errorCode", errorCode);
        args.putInt("positiveButtonResource", positiveButtonTitleResource);
        fragment.setArguments(args);
        fragment.setPositiveClickListener(positiveClickListener);
        fragment.setRetainInstance(true);

        return fragment;
    }

    /**
     * Writes no "errorMessageRes" key, which makes onCreateDialog use this literal text.
     */
    public static BasicDialogFragment newInstance(int title, String errorMessage, int errorCode, int positiveButtonTitleResource, DialogInterface.OnClickListener positiveClickListener){
        BasicDialogFragment fragment = new BasicDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putString("errorMessage", errorMessage);
        args.putInt("errorCode", errorCode);
        args.putInt("positiveButtonResource", positiveButtonTitleResource);
        fragment.setArguments(args);
        fragment.setPositiveClickListener(positiveClickListener);
        fragment.setRetainInstance(true);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        int title = getArguments().getInt("title");
        int positiveButtonTitleResource = getArguments().getInt("positiveButtonResource");

        String errorMessage;
        // Only the key's presence selects the branch, so a resource id of zero still goes through
        // getString.
        if(getArguments().containsKey("errorMessageRes")){
            int errorMessageRes = getArguments().getInt("errorMessageRes");
            errorMessage = getActivity().getString(errorMessageRes);
        } else {
            errorMessage = getArguments().getString("errorMessage");
        }

        int errorCode = getArguments().getInt("errorCode");
        // Appends the error_code string formatted with the code; nothing is inserted between the
        // two, so any spacing must come from the resource.
        errorMessage += getActivity().getString(R.string.error_code, errorCode);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(errorMessage);
        // The listener is read only when the dialog is built, so setting one afterwards affects
        // later dialogs only.
        builder.setPositiveButton(positiveButtonTitleResource, positiveClickListener);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // The fragment is retained, so when its activity is re-created the dialog is only hidden;
        // its dismiss message would otherwise remove the fragment after the new dialog shows.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public DialogInterface.OnClickListener getPositiveClickListener() {
        return positiveClickListener;
    }

    public void setPositiveClickListener(DialogInterface.OnClickListener positiveClickListener) {
        this.positiveClickListener = positiveClickListener;
    }
}
