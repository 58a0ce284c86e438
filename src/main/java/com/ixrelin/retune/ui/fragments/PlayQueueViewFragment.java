/*
 * Lists the songs in the play queue and lets the user play one, rate one or clear the queue.
 * onCreateView wires the list's click handlers and subscribes to four notification types, and
 * onDestroyView unsubscribes with the same array. Queue contents come either from
 * LibraryInformation through updateListDisplay or from a GET_QUEUED_SONGS_FINISHED notification.
 * Rating runs through a RatingsDialog registered under the tag "ratingDialog". Opening it also
 * asks the service for the current rating, the reply fills the dialog, and a user change on its
 * bar is sent back through the service and closes the dialog.
 */
package com.ixrelin.retune.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RatingBar;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.notifications.bodies.ErrorCodeBody;
import com.ixrelin.library.ui.components.IListViewWithDropDownsItemClickListener;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.Song;
import com.ixrelin.retune.dialogs.RatingsDialog;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.notifications.bodies.GetRatingBody;
import com.ixrelin.retune.services.LibraryCommunicatorService;
import com.ixrelin.retune.ui.adapters.ItemDropDownAction;

import java.util.List;

public class PlayQueueViewFragment extends MediaViewFragment<Song> implements INotificationListener<NotificationType>, RatingsDialog.OnRatingDialogBarChangeListener {

    private static final String TAG = PlayQueueViewFragment.class.getSimpleName();

    /**
     * Passed unchanged to both addListener and removeListener, so every type listed here is
     * subscribed and unsubscribed together.
     */
    private static final NotificationType[] s_interestedTypes = new NotificationType[] {
            NotificationType.GET_QUEUED_SONGS_FINISHED,
            NotificationType.GET_RATING_FINISHED,
            NotificationType.GET_RATING_FAILED,
            NotificationType.UPDATE_PLAYER_STATUS,
    };

    protected RatingsDialog ratingDialog = null;

    public PlayQueueViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        setUpSongListeners();

        // Paired with the removal in onDestroyView, so notifications reach this fragment only
        // while its list view exists.
        NotificationEmitter.getInstance().addListener(s_interestedTypes, this);

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
    }

    @Override
    public void updateListDisplay() {
        setUpWithSongs(LibraryInformation.getInstance().getQueuedSongs());
    }

    @Override
    protected void handleUnhandledLibraryObjectClicked(Song song) {
        // Called by the base class with a clicked song; asks the service to play that entry of the
        // queue.
        service.playQueuedSong(song);
    }

    @Override
    public void setLibraryServiceCommunicator(LibraryCommunicatorService service) {
        super.setLibraryServiceCommunicator(service);

        // A dialog already held under the "ratingDialog" tag, such as one the fragment manager
        // restored, gets its listener and its current rating again here, once a service exists to
        // fetch the rating.
        RatingsDialog dialog = (RatingsDialog)getFragmentManager().findFragmentByTag("ratingDialog");
        if (dialog != null) {
            service.getRating(dialog.getItemId(), false);
            dialog.setRatingDialogBarChangeListener(this);
        }
    }

    private void setUpWithSongs(List<Song> songs) {
        mediaList.setItems(songs, false);
    }

    private void setUpSongListeners() {
        mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Song clickedItem = (Song)parent.getItemAtPosition(position);
                dispatchLibraryObjectClicked(clickedItem);
            }
        });

        mediaList.setOnListViewDropDownsItemClickListener(new IListViewWithDropDownsItemClickListener() {
            @Override
            public void itemClicked(Object clickedItem, int action) {
                Log.d(TAG, "drop down tapped!");

                // Drop-down items arrive as Object; this list is filled only with songs by
                // setUpWithSongs, so the cast matches.
                Song selectedSong = (Song)clickedItem;

                // Only RATE and CLEAR_PLAY_QUEUE are acted on; any other action is ignored.
                switch (action) {
                    case ItemDropDownAction.RATE:
                        handleRatingRequest(selectedSong);
                        break;
                    case ItemDropDownAction.CLEAR_PLAY_QUEUE:
                        service.clearPlayQueue();
                        break;
                }
            }
        });
    }

    private void handleRatingRequest(Song item) {
        // show dialog
        RatingsDialog dialog = RatingsDialog.newInstance(item.getName(), item.getId());
        dialog.setRatingDialogBarChangeListener(this);
        // Shown under the tag that setLibraryServiceCommunicator and handleNotification look up
        // later to reach this dialog.
        dialog.show(getActivity().getFragmentManager(), "ratingDialog");

        // request the current rating
        service.getRating(item.getId(), false);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.play_queue_fragment;
    }

    @Override
    public void onRatingDialogBarChanged(RatingsDialog dialog, RatingBar ratingBar, float rating, boolean fromUser) {

        // Requiring fromUser keeps programmatic changes to the bar from being written back; only a
        // user's change on a visible dialog sends a rating.
        if (dialog.getDialog().isShowing() && fromUser) {

            // Scales the bar value by 20 and truncates to an int: 4.0 becomes 80, 3.5 becomes 70,
            // 2.25 becomes 45.
            int newRating = (int)(rating * 20.0f);

            service.setRating(dialog.getItemId(), newRating);
            // Closing after one change means another rating needs a new dialog from the RATE
            // action.
            dialog.dismiss();
        }
    }

    @Override
    public void handleNotification(Notification<NotificationType> notification) {
        switch (notification.getType()) {
            case GET_QUEUED_SONGS_FINISHED:
                setUpWithSongs((List<Song>)notification.getBody());
                break;
            case GET_RATING_FINISHED:
                // The dialog is found by tag, so a reply that arrives after the dialog was closed
                // finds nothing and is dropped.
                RatingsDialog dialog = (RatingsDialog)getFragmentManager().findFragmentByTag("ratingDialog");

                if (dialog != null) {
                    dialog.setRating((GetRatingBody)notification.getBody());
                }
                break;
            case GET_RATING_FAILED:
                // Same tag lookup as for a successful reply; the error body goes to the dialog
                // only if it is still present.
                RatingsDialog dialog2 = (RatingsDialog)getFragmentManager().findFragmentByTag("ratingDialog");

                if (dialog2 != null) {
                    dialog2.setErrorMessage((ErrorCodeBody)notification.getBody());
                }
                break;
            case UPDATE_PLAYER_STATUS:
                // A player status change only redraws the existing rows; the queue itself is not
                // reloaded.
                mediaList.getAdapter().notifyDataSetChanged();
            default:
        }
    }
}
