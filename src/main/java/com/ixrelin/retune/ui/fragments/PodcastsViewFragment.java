/*
 * Lists the podcasts of one series and cues a tapped podcast through the service. The series must
 * be given with setSelectedPodcastSeries before updateListDisplay runs, since that method reads
 * its podcasts directly. A GET_PODCASTS_FOR_SERIES_FINISHED notification refreshes the list only
 * when its body is that same series object. Player status updates only redraw the rows.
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
import com.ixrelin.retune.data.Podcast;
import com.ixrelin.retune.data.PodcastSeries;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.services.LibraryCommunicatorService;

import java.util.List;

public class PodcastsViewFragment extends MediaViewFragment<Podcast> implements INotificationListener<NotificationType> {

    private static final String TAG = PodcastsViewFragment.class.getSimpleName();

    private static final NotificationType[] s_interestedTypes = new NotificationType[] {
            NotificationType.GET_PODCASTS_FOR_SERIES_FINISHED,
            NotificationType.UPDATE_PLAYER_STATUS,
    };

    /**
     * Must be set before updateListDisplay is called, because that method dereferences it with no
     * null check.
     */
    private PodcastSeries selectedPodcastSeries = null;

    public PodcastsViewFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        setUpPodcastsListeners();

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
        setUpWithPodcasts(selectedPodcastSeries.getPodcasts());
    }

    @Override
    protected void handleUnhandledLibraryObjectClicked(Podcast podcast) {
        // Hands the tapped podcast to the service to cue.
        service.cuePodcast(podcast);
    }

    @Override
    public void setLibraryServiceCommunicator(LibraryCommunicatorService service) {
        // Only delegates; no data is requested here, unlike in the radio genres view.
        super.setLibraryServiceCommunicator(service);
    }

    private void setUpWithPodcasts(List<Podcast> items) {
        mediaList.setItems(items, true);
    }

    private void setUpPodcastsListeners() {

        mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Podcast clickedPodcast = (Podcast)parent.getItemAtPosition(position);

                dispatchLibraryObjectClicked(clickedPodcast);
            }
        });
    }

    @Override
    public int getLayoutResId() {
        return R.layout.podcasts_fragment;
    }

    public PodcastSeries getSelectedPodcastSeries() {
        return selectedPodcastSeries;
    }

    public void setSelectedPodcastSeries(PodcastSeries selectedPodcastSeries) {
        this.selectedPodcastSeries = selectedPodcastSeries;
    }

    @Override
    public void handleNotification(Notification<NotificationType> notification) {
        switch (notification.getType()) {
            case GET_PODCASTS_FOR_SERIES_FINISHED:
                // Compares by reference, so a reply for any other series object, even one with the
                // same id, is ignored. The podcasts are then read from the field rather than from
                // the body.
                if (notification.getBody() == selectedPodcastSeries) {
                    setUpWithPodcasts(selectedPodcastSeries.getPodcasts());
                }
                break;
            case UPDATE_PLAYER_STATUS:
                // Only redraws the existing rows; the podcast list is not reloaded.
                mediaList.getAdapter().notifyDataSetChanged();
            default:
        }
    }
}
