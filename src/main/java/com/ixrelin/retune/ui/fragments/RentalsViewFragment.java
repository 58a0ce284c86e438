/*
 * Shows the user's rentals, taken from the current library database, in the inherited media list.
 * When a service is attached and the database has no rentals loaded yet, it asks the service for
 * all rentals. The GET_ALL_RENTALS_FINISHED notification then delivers the list that replaces the
 * shown items. The fragment is subscribed to notifications only between onCreateView and
 * onDestroyView. Row clicks go through the inherited dispatch, and the service cues the clicked
 * rental.
 */
package com.ixrelin.retune.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.Rental;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.services.LibraryCommunicatorService;

import java.util.List;

/**
 * RentalsViewFragment is a view which handles displaying the list of the
 * user's rentals.
 */
public class RentalsViewFragment extends MediaViewFragment<Rental> implements INotificationListener<NotificationType> {

    private static final String TAG = RentalsViewFragment.class.getSimpleName();

    /**
     * The same array is used to subscribe and unsubscribe, so both cover the same two types.
     */
    private static final NotificationType[] s_interestedTypes = new NotificationType[] {NotificationType.GET_ALL_RENTALS_FINISHED, NotificationType.UPDATE_PLAYER_STATUS};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setUpRentalsListeners();
        NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
    }

    @Override
    public void updateListDisplay() {
        // Rentals are null until the first fetch finishes, and they are passed to setItems
        // unchanged.
        setUpWithRentals(LibraryInformation.getInstance().getCurrentDatabase().getRentals());
    }

    @Override
    protected void handleUnhandledLibraryObjectClicked(Rental clicked) {
        // Cues the clicked rental on the service, passing false as its second argument.
        service.cueRental(clicked, false);
    }

    @Override
    public void setLibraryServiceCommunicator(LibraryCommunicatorService _service) {
        super.setLibraryServiceCommunicator(_service);

        // See if we need to load the rentals for the first time.
        if (LibraryInformation.getInstance().getCurrentDatabase().getRentals() == null) {
            _service.getAllRentals();
        }
    }

    private void setUpWithRentals(final List<Rental> rentals) {
        this.mediaList.setItems(rentals, true);
    }

    private void setUpRentalsListeners() {
        this.mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Rental rental = (Rental) parent.getItemAtPosition(position);
                // Hands the rental to the inherited click dispatch.
                RentalsViewFragment.this.dispatchLibraryObjectClicked(rental);
            }
        });
    }

    @Override
    public int getLayoutResId() {
        return R.layout.rentals_fragment;
    }

    // >> Notifications Methods

    @Override
    public void handleNotification(Notification<NotificationType> notification) {
        switch (notification.getType()) {
            // The body is cast unchecked to List<Rental>, and it replaces the shown items as
            // received.
            case GET_ALL_RENTALS_FINISHED: setUpWithRentals((List<Rental>) notification.getBody());
                break;
            // Redraws the existing rows without changing the items.
            case UPDATE_PLAYER_STATUS: this.mediaList.getAdapter().notifyDataSetChanged();
                break;
        }
    }

    // << Notifications Methods
}
