/*
 * Shows the stations of the currently selected radio genre in the inherited media list. It
 * replaces the list when a station fetch for that same genre finishes, and redraws rows when the
 * player status changes. Its subscription to the shared NotificationEmitter lasts from
 * onCreateView to onDestroyView. Row clicks go through the inherited click dispatch, and the
 * clicked station is cued on the service in handleUnhandledLibraryObjectClicked.
 * setSelectedRadioGenre must be called before updateListDisplay, which dereferences the genre.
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
import com.ixrelin.retune.data.RadioGenre;
import com.ixrelin.retune.data.RadioStation;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.services.LibraryCommunicatorService;

import java.util.List;

public class RadioStationsViewFragment extends MediaViewFragment<RadioStation> implements INotificationListener<NotificationType> {

    private static final String TAG = RadioStationsViewFragment.class.getSimpleName();

    /**
     * The same array is passed to addListener and removeListener, so the unsubscribe covers
     * exactly the types that were subscribed.
     */
    private static final NotificationType[] s_interestedTypes = new NotificationType[] {NotificationType.GET_STATIONS_FOR_RADIO_GENRE_FINISHED, NotificationType.UPDATE_PLAYER_STATUS};

    /**
     * Stays null until setSelectedRadioGenre is called.
     */
    private RadioGenre selectedRadioGenre = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        setUpRadioStationsListeners();
        // Registered here and removed in onDestroyView, so notifications are only handled while
        // the view exists.
        NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
    }

    @Override
    public void updateListDisplay() {
        // Throws NullPointerException if no genre has been selected yet.
        setUpWithStations(selectedRadioGenre.getStations());
    }

    @Override
    protected void handleUnhandledLibraryObjectClicked(RadioStation libraryObject) {
        // Asks the service to cue the clicked station.
        service.cueRadioStation(libraryObject);
    }

    @Override
    public void setLibraryServiceCommunicator(LibraryCommunicatorService _service) {
        super.setLibraryServiceCommunicator(_service);
    }

    private void setUpWithStations(final List<RadioStation> stations) {
        this.mediaList.setItems(stations, true);
    }

    private void setUpRadioStationsListeners() {
        this.mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds only while mediaList is filled with RadioStation items, which
                // setUpWithStations ensures.
                RadioStation station = (RadioStation) parent.getItemAtPosition(position);
                // Hands the station to the inherited click dispatch instead of acting on it here.
                RadioStationsViewFragment.this.dispatchLibraryObjectClicked(station);
            }
        });
    }

    @Override
    public int getLayoutResId() {
        return R.layout.radio_stations_fragment;
    }

    public RadioGenre getSelectedRadioGenre() {
        return this.selectedRadioGenre;
    }

    public void setSelectedRadioGenre(RadioGenre radioGenre) {
        this.selectedRadioGenre = radioGenre;
    }

    @Override
    public void handleNotification(Notification<NotificationType> notification) {
        switch (notification.getType()) {
            case GET_STATIONS_FOR_RADIO_GENRE_FINISHED:
                // This is an identity comparison, so only a finished fetch for the very same
                // RadioGenre object refreshes the list. Results for any other genre object, even
                // an equal one, are ignored.
                if (this.selectedRadioGenre == notification.getBody()) {
                    this.setUpWithStations(((RadioGenre) notification.getBody()).getStations());
                }
                break;
            case UPDATE_PLAYER_STATUS:
                // Redraws the current rows without replacing the items.
                this.mediaList.getAdapter().notifyDataSetChanged();
                break;
        }
    }
}
