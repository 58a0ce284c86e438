package com.ixrelin.retune;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.RadioGenre;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.fragments.MediaViewFragment;
import com.ixrelin.retune.ui.fragments.NanoNowPlayingViewFragment;
import com.ixrelin.retune.ui.fragments.RadioGenresViewFragment;
import com.ixrelin.retune.ui.fragments.RadioStationsViewFragment;

/**
 *  Activity for browsing radio stations
 */
public class RadioStationViewActivity extends LibraryCommServiceCommunicatorActivity
        implements INotificationListener<NotificationType> {

    // Bundle key for the id of the selected radio genre
    public final static String SELECTED_RADIO_GENRE = "selectedRadioGenre";

    // Log tag
    private static final String TAG = RadioStationViewActivity.class.getSimpleName();

    // The interested notification types
    private static final NotificationType[] s_interestedTypes =
            new NotificationType[] {
                    NotificationType.THEME_UPDATED,
                    NotificationType.GET_STATIONS_FOR_RADIO_GENRE_FAILED,
                    NotificationType.CUE_RADIO_STATION_FAILED,
                    NotificationType.DISCONNECT_FROM_LIBRARY,
                    NotificationType.REBUILD_CONNECTION,
                    NotificationType.DISCONNECT_IN_BACKGROUND,
                    NotificationType.SWITCH_DATABASES};

    // Reference to the stations view fragment
    private RadioStationsViewFragment stationsView;

    // Reference to the genres view fragment
    private RadioGenresViewFragment genresView;

    // Reference to the mini now playing view fragment
    private NanoNowPlayingViewFragment nowPlaying;

    // The currently selected genre
    private RadioGenre selectedRadioGenre;

    /**
     * Fragments are looked up only after setContentView, because they come from the layout.
     * genresView and nowPlaying may be absent and are null-checked later; stationsView is used
     * without a check, so the layout must contain it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)  {

        super.onCreate(savedInstanceState);

        // Set the content view
        setContentView(R.layout.radio_stations_view);

        // Get the stations fragment view
        stationsView =
                (RadioStationsViewFragment) getFragmentManager().findFragmentById(R.id.radio_stations);

        // Get the genres fragment view
        genresView =
                (RadioGenresViewFragment) getFragmentManager().findFragmentById(R.id.radioGenres);

        // Get the mini now playing view
        nowPlaying =
                (NanoNowPlayingViewFragment) getFragmentManager().findFragmentById(R.id.miniNowPlaying);

        // When the service is not running, no genre is loaded and no listener is added. onDestroy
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

            // Determine the genre id
            int selectedRadioGenreId = savedInstanceState.getInt(SELECTED_RADIO_GENRE);
            // The id comes from the intent extras on first launch and from the saved state after
            // re-creation, under the same key. getInt yields 0 when the key is absent. The id must
            // name a genre in the radio database, since the result is used directly below.
            selectedRadioGenre =
                    LibraryInformation.getInstance().getRadioDatabase().getRadioGenre(selectedRadioGenreId);

            // Set the selected genre in the stations view
            stationsView.setSelectedRadioGenre(selectedRadioGenre);

            // Setup this activity screen for radio stations
            setupForRadioGenres();

            // Set the page label
            setTitle(selectedRadioGenre.getName());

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
        stationsView.setLibraryServiceCommunicator(service);

        // Check if the mini now playing is available
        if(nowPlaying != null) nowPlaying.setLibraryServiceCommunicator(service);
    }

    /**
     * Writes the id under the key onCreate reads, so a re-created activity, such as after a theme
     * change, reopens the same genre.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Call superclass method
        super.onSaveInstanceState(outState);

        // Add bundle values
        outState.putInt(SELECTED_RADIO_GENRE, selectedRadioGenre.getId());
    }

    /**
     *  Sets this activity screen up for radio stations
     */
    private void setupForRadioGenres() {

        // Check if the genres view is available
        if(genresView != null) {
            // Highlights the initially selected genre so it matches the stations list.
            genresView.setHighLightRow(selectedRadioGenre.getIndex());
            genresView.setOnLibraryObjectClickedListener(new MediaViewFragment.OnLibraryObjectClickedListener<RadioGenre>() {
                @Override
                public void libraryObjectClicked(RadioGenre libraryObject) {

                    // Display the name of the selected genre
                    setTitle(libraryObject.getName());

                    // The field is updated first so onSaveInstanceState stores the genre that was
                    // just clicked.
                    selectedRadioGenre = libraryObject;

                    // Set the selected genre in the station view
                    stationsView.setSelectedRadioGenre(selectedRadioGenre);

                    // Check if we have to fetch the stations for this genre
                    if(selectedRadioGenre.getStations() == null) {
                        // A null list means the stations were never loaded and are requested now.
                        // An empty list counts as loaded and is not requested again.
                        service.getStationsForRadioGenre(selectedRadioGenre);
                    }

                    // Highlight the selected genre in the genres view
                    genresView.setHighLightRow(libraryObject.getIndex());

                    // Update the display
                    stationsView.updateListDisplay();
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
                // Re-creating the activity applies the new theme. The selected genre is carried
                // over through the saved state.
                recreate();
                break;

            // If getting the stations for a radio genre failed
            case GET_STATIONS_FOR_RADIO_GENRE_FAILED:
                // Shows a communication error with the notification body as detail.
                handleNetworkError(R.string.communication_error,
                        R.string.failed_to_get_radio_stations_for_genre, notification.getBody());
                break;

            // If cueing a radio station failed
            case CUE_RADIO_STATION_FAILED:
                // Shows a communication error with the notification body as detail.
                handleNetworkError(R.string.communication_error,
                        R.string.failed_to_cue_radio_station, notification.getBody());
                break;

            // If the activity needs to terminate
            case SWITCH_DATABASES:
            // Every one of these types falls through to finish(); the genre shown belongs to the
            // current library connection and database.
            case REBUILD_CONNECTION:
            case DISCONNECT_IN_BACKGROUND:
            case DISCONNECT_FROM_LIBRARY:
                finish();
                break;
        }
    }
}
