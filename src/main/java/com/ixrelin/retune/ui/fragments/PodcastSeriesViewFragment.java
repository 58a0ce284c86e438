/*
 * Lists the podcast series of the current database and opens the episodes view for a tapped
 * series. The list is filled from LibraryInformation once the database reports the series as
 * loaded, or directly from a GET_ALL_PODCAST_SERIES_FINISHED notification. A tap asks the service
 * for the series' podcasts when none are loaded and then starts PodcastsViewActivity with the
 * series id. Player status notifications rebuild the list through updateListDisplay.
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
import com.ixrelin.retune.PodcastsViewActivity;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PodcastSeries;
import com.ixrelin.retune.notifications.NotificationType;

import java.util.List;

public class PodcastSeriesViewFragment extends MediaViewFragment<PodcastSeries> implements INotificationListener<NotificationType> {

    private static final String TAG = PodcastSeriesViewFragment.class.getSimpleName();

    private static final NotificationType[] s_interestedTypes = new NotificationType[] {
            NotificationType.GET_ALL_PODCAST_SERIES_FINISHED,
            NotificationType.UPDATE_PLAYER_STATUS,
    };

    /**
     * updateListDisplay fills the list only while this is null.
     */
    private PodcastSeries selectedPodcastSeries = null;

    public PodcastSeriesViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        setUpPodcastSeriesListeners();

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
        if (selectedPodcastSeries == null) {
            // Until the database reports the series as loaded, the list is left as it was rather
            // than filled from an unfinished series list.
            if (LibraryInformation.getInstance().getCurrentDatabase().isPodcastSeriesLoaded()) {
                setUpWithPodcastSeries(LibraryInformation.getInstance().getCurrentDatabase().getPodcastSeries());
            }
        }
    }

    @Override
    protected void handleUnhandledLibraryObjectClicked(PodcastSeries series) {
        // Podcasts are requested only when the series has none yet; the activity is opened in
        // either case.
        if (series.getPodcasts() == null) {
            service.getPodcastForSeries(series);
        }

        Intent intent = new Intent(getActivity(), PodcastsViewActivity.class);
        // Only the id is passed, under the key "selectedSeries".
        intent.putExtra("selectedSeries", series.getId());
        startActivity(intent);
    }

    private void setUpWithPodcastSeries(List<PodcastSeries> items) {
        mediaList.setItems(items, true);
    }

    private void setUpPodcastSeriesListeners() {

        mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PodcastSeries clickedPodcastSeries = (PodcastSeries)parent.getItemAtPosition(position);

                dispatchLibraryObjectClicked(clickedPodcastSeries);
            }
        });
    }

    @Override
    public int getLayoutResId() {
        return R.layout.podcast_series_fragment;
    }

    @Override
    public void handleNotification(Notification<NotificationType> notification) {
        switch (notification.getType()) {
            case GET_ALL_PODCAST_SERIES_FINISHED:
                setUpWithPodcastSeries((List<PodcastSeries>) notification.getBody());
                break;
            case UPDATE_PLAYER_STATUS:
                // Unlike the queue views, which only redraw rows, this rebuilds the list, and only
                // once the series are loaded.
                updateListDisplay();
                break;
            default:
        }
    }
}
