package com.ixrelin.retune;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PodcastSeries;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.fragments.MediaViewFragment;
import com.ixrelin.retune.ui.fragments.NanoNowPlayingViewFragment;
import com.ixrelin.retune.ui.fragments.PodcastSeriesViewFragment;
import com.ixrelin.retune.ui.fragments.PodcastsViewFragment;

/**
 * Activity for browsing podcasts
 */
public class PodcastsViewActivity extends LibraryCommServiceCommunicatorActivity
    implements INotificationListener<NotificationType> {

    // Bundle key for the id of the selected podcast series
    public final static String SELECTED_SERIES = "selectedSeries";

    public final static String USE_SEARCH = "USE_SEARCH";

    // Log tag
    private static final String TAG = PodcastsViewActivity.class.getSimpleName();

    // The interested notification types
    private static final NotificationType[] s_interestedTypes =
            new NotificationType[] {
                    NotificationType.THEME_UPDATED,
                    NotificationType.GET_PODCASTS_FOR_SERIES_FAILED,
                    NotificationType.CUE_PODCASTS_FAILED,
                    NotificationType.DISCONNECT_FROM_LIBRARY,
                    NotificationType.REBUILD_CONNECTION,
                    NotificationType.DISCONNECT_IN_BACKGROUND,
                    NotificationType.SWITCH_DATABASES};

    // Reference to the podcasts view fragment
    private PodcastsViewFragment podcastsView;

    // Reference to the podcast series view fragment
    private PodcastSeriesViewFragment seriesView;

    // Reference to the mini now playing view fragment
    private NanoNowPlayingViewFragment nowPlaying;

    // The currently selected series
    private PodcastSeries selectedSeries;

    /**
     * Fragments are looked up only after setContentView, because they come from the layout.
     * seriesView and nowPlaying may be absent and are null-checked later; podcastsView is used
     * without a check, so the layout must contain it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)  {

        super.onCreate(savedInstanceState);

        // Set the content view
        setContentView(R.layout.podcast_view);

        // Get the podcasts fragment view
        podcastsView = (PodcastsViewFragment) getFragmentManager().findFragmentById(R.id.podcasts);

        // Get the series fragment view
        seriesView =
                (PodcastSeriesViewFragment) getFragmentManager().findFragmentById(R.id.series);

        // Get the mini now playing view
        nowPlaying =
                (NanoNowPlayingViewFragment) getFragmentManager().findFragmentById(R.id.miniNowPlaying);

        // When the service is not running, no series is loaded and no listener is added. onDestroy
        // still calls removeListener in that case.
        if(!checkIfServiceIsRunning()) {

            // Handle service not running
            handleWhenServiceIsNotOn();
        }
        else {

            // If the instance state is null
            if(savedInstanceState == null) {

                // Get the bundle from the intent
                savedInstanceState = getIntent().getExtras();
            }

            // Determine the series id
            int selectedSeriesId = savedInstanceState.getInt(SELECTED_SERIES);
            // On first launch the id comes from the intent extras; after re-creation it comes from
            // the state written by onSaveInstanceState under the same key. getInt yields 0 when
            // the key is absent. The id must name a series in the current database, because the
            // result is used directly below.
            selectedSeries =
                    LibraryInformation.getInstance().getCurrentDatabase().getPodcastSeries(selectedSeriesId);

            // Set the selected series in the podcasts view
            podcastsView.setSelectedPodcastSeries(selectedSeries);

            // Set the page label
            setTitle(selectedSeries.getName());

            // Setup this screen to select series
            setupForSeries();

            // Register for notifications
            NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
        }
    }

    /**
     * Pairs with the addListener call in onCreate so the emitter stops calling back into a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {

        // Call the super method
        super.onDestroy();

        // Remove interest in notifications
        NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Get the menu inflator and setup the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.library_view_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Switch on the ID of the clicked item
        switch(item.getItemId()) {

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The fragments get the communicator only here, once the base class reports the service as
     * bound. The mini player is optional in the layout.
     */
    protected void serviceBound() {

        // Call superclass method
        super.serviceBound();

        // Set the library service communicator
        podcastsView.setLibraryServiceCommunicator(service);

        // Check if the mini now playing is available
        if(nowPlaying != null) nowPlaying.setLibraryServiceCommunicator(service);
    }

    /**
     * Writes the id under the key onCreate reads, so a re-created activity, such as after a theme
     * change, reopens the same series.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Call superclass method
        super.onSaveInstanceState(outState);

        // Add bundle values
        outState.putInt(SELECTED_SERIES, selectedSeries.getId());
    }

    /**
     *  Sets this screen up to select podcast series
     */
    private void setupForSeries() {

        // Check if the series view is available
        if(seriesView != null) {
            // Highlights the initially selected series so it matches the podcasts list.
            seriesView.setHighLightRow(selectedSeries.getIndex());
            seriesView.setOnLibraryObjectClickedListener(new MediaViewFragment.OnLibraryObjectClickedListener<PodcastSeries>() {
                @Override
                public void libraryObjectClicked(PodcastSeries libraryObject) {

                    // Display the name of the selected series
                    setTitle(libraryObject.getName());

                    // The field is updated first so onSaveInstanceState stores the series that was
                    // just clicked.
                    selectedSeries = libraryObject;

                    // Check if we have to fetch the podcasts for this series
                    if(selectedSeries.getPodcasts() == null) {
                        // A null list means the podcasts were never loaded and are requested now.
                        // An empty list counts as loaded and is not requested again.
                        service.getPodcastForSeries(libraryObject);
                    }

                    // Set the selected series in the podcasts view
                    podcastsView.setSelectedPodcastSeries(libraryObject);

                    seriesView.setHighLightRow(libraryObject.getIndex());

                    // Update the display
                    podcastsView.updateListDisplay();
                }
            });
        }
    }

    @Override
    public void handleNotification(Notification<NotificationType> notification) {

        // Switch on the notification type
        switch (notification.getType()) {

            // If the theme was updated
            case THEME_UPDATED:
                // Re-creating the activity applies the new theme. The selected series is carried
                // over through the saved state.
                recreate();
                break;

            // If getting the podcast for a series failed
            case GET_PODCASTS_FOR_SERIES_FAILED:
                // Shows a communication error with the notification body as detail.
                handleNetworkError(R.string.communication_error,
                        R.string.failed_to_get_podcasts_for_series, notification.getBody());
                break;

            // If cueing podcasts failed
            case CUE_PODCASTS_FAILED:
                handleNetworkError(R.string.communication_error,
                        R.string.communication_error, notification.getBody());
                break;

            // If cueing a radio station failed
            case CUE_RADIO_STATION_FAILED:
                handleNetworkError(R.string.communication_error,
                        R.string.failed_to_cue_radio_station, notification.getBody());
                break;

            // If the activity needs to terminate
            case SWITCH_DATABASES:
            // Every one of these types falls through to finish(); the series shown belongs to the
            // current library connection and database.
            case REBUILD_CONNECTION:
            case DISCONNECT_IN_BACKGROUND:
            case DISCONNECT_FROM_LIBRARY:
                finish();
                break;
        }
    }
}
