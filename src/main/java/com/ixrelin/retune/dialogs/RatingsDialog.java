package com.ixrelin.retune.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ixrelin.library.notifications.bodies.ErrorCodeBody;
import com.ixrelin.retune.R;
import com.ixrelin.retune.notifications.bodies.GetRatingBody;

/**
 * Opens on child 0 of the inflated ViewAnimator. It stays there until setRating or setErrorMessage
 * switches children.
 */
public class RatingsDialog extends DialogFragment {

    public static final String RATING_DIALOG_TAG = "ratingDialog";

    // persistence
    private static final String SAVED_ITEM_ID = "savedItemId";

    // view indexes
    private static int PROGRESS_VIEW = 0;
    /**
     * Child indexes in ratings_dialog; they must match the layout's child order.
     */
    private static int RATINGS_VIEW = 1;
    private static int ERROR_VIEW = 2;

    // Various views
    private ViewAnimator viewSwitcher = null;
    private RatingBar ratingsBar = null;
    private TextView errorText = null;

    // The last selected item.
    private int itemId = -1;

    // Listener for changes to the rating bar.
    private OnRatingDialogBarChangeListener listener = null;

    /**
     * Title and item id go in the arguments bundle, which the framework keeps across fragment
     * re-creation.
     */
    public static RatingsDialog newInstance(String itemName, int itemId) {

        RatingsDialog dialog = new RatingsDialog();
        Bundle args = new Bundle();

        // Add the item information
        args.putString("title", itemName);
        args.putInt("itemId", itemId);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String title = getArguments().getString("title");
        // rate_song is a format string; its placeholder receives the item name.
        title = String.format(getActivity().getString(R.string.rate_song), title);

        itemId = getArguments().getInt("itemId");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        // Inflate the layout for this fragment
        viewSwitcher = (ViewAnimator)getActivity().getLayoutInflater().inflate(R.layout.ratings_dialog, null);
        this.ratingsBar = (RatingBar)viewSwitcher.findViewById(R.id.ratingBar);
        this.errorText = (TextView)viewSwitcher.findViewById(R.id.errorText);

        // If half stars is enabled, apply!
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean enableHalfStars = prefs.getBoolean("halfStars", false);
        // The half-star preference changes the step from whole stars to halves.
        this.ratingsBar.setStepSize(enableHalfStars ? .5f : 1f);

        // Bind the rating bar
        ratingsBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                // With no listener set, changes are dropped. setRating below also fires this with
                // fromUser false, so a listener should check that flag before sending a rating.
                if (listener != null) {
                    listener.onRatingDialogBarChanged(RatingsDialog.this, ratingBar, rating, fromUser);
                }
            }
        });

        builder.setView(viewSwitcher);

        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_ITEM_ID, itemId);
    }

    public int getItemId() {
        return itemId;
    }

    public void setRating(GetRatingBody ratingBody) {

        // Replies for other items are ignored, so a late answer for an earlier item cannot
        // overwrite this one.
        if (ratingBody.getItemId() == itemId) {
            viewSwitcher.setDisplayedChild(RATINGS_VIEW);
            // The incoming value is scaled by 20 into stars: 100 gives 5, 70 gives 3.5.
            this.ratingsBar.setRating(ratingBody.getRating() / 20f);
        }
    }

    /**
     * Calls getActivity, so it must only run while the fragment is attached.
     */
    public void setErrorMessage(ErrorCodeBody networkError) {

        String errorText = "Failed to get rating.";
        errorText += getActivity().getString(R.string.error_code, networkError.getErrorCode());
        this.errorText.setText(errorText);

        this.viewSwitcher.setDisplayedChild(ERROR_VIEW);
    }

    public OnRatingDialogBarChangeListener getRatingDialogBarChangeListener () {
        return listener;
    }

    public void setRatingDialogBarChangeListener (OnRatingDialogBarChangeListener l) {
        listener = l;
    }

    public interface OnRatingDialogBarChangeListener {

        /**
         * Notification that the rating for an item has changed.
         *
         * @param dialog The dialog whose rating changed.
         * @param ratingBar The RatingBar view whose rating has changed.
         * @param rating The current rating. This will be in the range
         *               [0..numStars].
         * @param fromUser True if the rating change was initiated by a user's
         *                 touch gesture or arrow key/horizontal trackball movement.
         */
        void onRatingDialogBarChanged(RatingsDialog dialog, RatingBar ratingBar, float rating, boolean fromUser);
    }
}
