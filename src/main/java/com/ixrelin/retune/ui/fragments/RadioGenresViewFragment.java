/*
 * Lists radio genres from the radio database and opens the stations view for a tapped genre. Once
 * the service is attached, genres are requested if the radio database has none, and the
 * GET_RADIO_GENRES_FINISHED reply fills the list. A tap asks for the genre's stations when none
 * are loaded and starts RadioStationViewActivity with the genre id. The notification subscription
 * lasts from onCreateView to onDestroyView.
 */
package com.ixrelin.retune.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.R;
import com.ixrelin.retune.RadioStationViewActivity;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.RadioGenre;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.services.LibraryCommunicatorService;

import java.util.List;

public class RadioGenresViewFragment extends MediaViewFragment<RadioGenre> implements INotificationListener<NotificationType> {

    private static final String TAG = RadioGenresViewFragment.class.getSimpleName();

    private static final NotificationType[] s_interestedTypes = new NotificationType[] {
            NotificationType.GET_RADIO_GENRES_FINISHED,
    };

    public RadioGenresViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = super.onCreateView(inflater, container, savedInstanceState);

        setUpRadioGenresListeners();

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
        // Reads the radio database's genres directly; these can be null before the first fetch, as
        // the check in setLibraryServiceCommunicator allows.
        setUpWithRadioGenres(LibraryInformation.getInstance().getRadioDatabase().getRadioGenres());
    }

    @Override
    protected void handleUnhandledLibraryObjectClicked(RadioGenre genre) {
        // Stations are requested only when the genre has none; the activity opens either way, with
        // the id under "selectedRadioGenre".
        if (genre.getStations() == null) {
            service.getStationsForRadioGenre(genre);
        }

        Intent intent = new Intent(getActivity(), RadioStationViewActivity.class);
        intent.putExtra("selectedRadioGenre", genre.getId());
        startActivity(intent);
    }

    @Override
    public void setLibraryServiceCommunicator(LibraryCommunicatorService service) {
        super.setLibraryServiceCommunicator(service);

        // The fetch happens only when the genres are null, so a loaded list, even an empty one, is
        // not requested again.
        if (LibraryInformation.getInstance().getRadioDatabase().getRadioGenres() == null) {
            service.getAllRadioGenres();
        }
    }

    private void setUpWithRadioGenres(List<RadioGenre> items) {
        mediaList.setItems(items, true);
    }

    private void setUpRadioGenresListeners() {
        mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RadioGenre clickedRadioGenre = (RadioGenre)parent.getItemAtPosition(position);
                dispatchLibraryObjectClicked(clickedRadioGenre);
            }
        });
    }

    @Override
    public int getLayoutResId() {
        return R.layout.radio_genres_fragment;
    }

    @Override
    public void handleNotification(Notification<NotificationType> notification) {
        switch (notification.getType()) {
            case GET_RADIO_GENRES_FINISHED:
                // The body is cast unchecked to a genre list and replaces the shown items.
                setUpWithRadioGenres((List<RadioGenre>)notification.getBody());
                break;
            default:
        }
    }
}
