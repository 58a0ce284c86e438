package com.ixrelin.retune;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.data.CueMusicOptions;
import com.ixrelin.retune.data.Genre;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.enums.UpNextMode;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.fragments.ArtistsViewFragment;
import com.ixrelin.retune.ui.fragments.GenresViewFragment;
import com.ixrelin.retune.ui.fragments.MediaViewFragment;
import com.ixrelin.retune.ui.fragments.NanoNowPlayingViewFragment;

/**
 * Activity that displays a list of artists for a given {@link Genre}.
 */
public class ArtistsViewActivity extends LibraryCommServiceCommunicatorActivity
                                 implements INotificationListener<NotificationType>
{
    // region Static Fields
    private static final String TAG = ArtistsViewActivity.class.getSimpleName();

    /**
     * Same key text as AlbumsViewActivity.SELECTED_GENRE; the genre is passed by name.
     */
    public static final String SELECTED_GENRE = "selectedGenre";

    /**
     * All message types that are important to this class.
     */
    private static final NotificationType[] s_interestedTypes =
            {
                    NotificationType.THEME_UPDATED,
                    NotificationType.GET_ARTISTS_FOR_GENRE_FAILED,
                    NotificationType.DISCONNECT_FROM_LIBRARY,
                    NotificationType.REBUILD_CONNECTION,
                    NotificationType.DISCONNECT_IN_BACKGROUND,
                    NotificationType.SWITCH_DATABASES
            };
    // endregion

    // region Fields
    private Genre selectedGenre;
    private ArtistsViewFragment artistsView;
    private GenresViewFragment genresView;
    private NanoNowPlayingViewFragment nowPlaying = null;
    // endregion

    // region Activity Overrides
    /*
     * (non-Javadoc)
     * @see com.ixrelin.retune.LibraryCommServiceCommunicatorActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.artists_view);
        artistsView = (ArtistsViewFragment)getFragmentManager()
                .findFragmentById(R.id.artists);

        // If the service is not running we can not proceed.
        if(!checkIfServiceIsRunning())
        {
            handleWhenServiceIsNotOn();
            return;
        }

        // Saved state wins over the launching intent; either way the bundle must hold the genre
        // name.
        Bundle bundle = savedInstanceState;

        if(bundle == null)
        {
            bundle = getIntent().getExtras();
        }

        // Retrieve and load the selected genre.
        String genreName = bundle.getString(SELECTED_GENRE);
        // The genre's name is used right away for the title, so the lookup is assumed to find it.
        selectedGenre = LibraryInformation.getInstance()
                .getCurrentDatabase().getGenre(genreName);

        // Set the activity's title to the selected genre.
        setTitle(selectedGenre.getName());

        // Give the artists fragment an update.
        artistsView.setSelectGenre(selectedGenre);

        // If the layout contains the genres view, set it up.
        genresView = (GenresViewFragment)getFragmentManager()
                .findFragmentById(R.id.genres);

        // The genres list is only present in some layouts; without it no highlighting or click
        // handling is set up.
        if(genresView != null)
        {
            setupGenresFragment();
        }

        // Get the mini now playing view.
        nowPlaying = (NanoNowPlayingViewFragment)getFragmentManager()
                .findFragmentById(R.id.miniNowPlaying);

        // Registered last, after the early return for a stopped service; onDestroy removes with
        // the same array.
        NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
    }
    // endregion

    // region Options Menu Overrides
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.artist_album_view_menu, menu);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean hasUpNext = LibraryInformation.getInstance().hasUpNext();
        boolean hasEditablePlayQueue = LibraryInformation.getInstance().hasEditablePlayQueue();

        menu.findItem(R.id.play_next).setVisible(hasUpNext);
        menu.findItem(R.id.add_to_up_next).setVisible(hasUpNext);
        menu.findItem(R.id.add_to_play_queue).setVisible(hasEditablePlayQueue);

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.search:
            {
                Intent newIntent = new Intent(this, SearchViewActivity.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(newIntent);

                return true;
            }
            case R.id.view_all:
            {
                handleViewAll();
                return true;
            }
            case R.id.play_all:
            {
                handlePlayAll(UpNextMode.PLAY_NOW, false);
                return true;
            }
            case R.id.shuffle:
            {
                handlePlayAll(UpNextMode.SHUFFLE, true);
                return true;
            }
            case R.id.play_next:
            {
                handlePlayAll(UpNextMode.PLAY_NEXT, false);
                return true;
            }
            case R.id.add_to_up_next:
            {
                handlePlayAll(UpNextMode.ADD_TO_UP_NEXT, false);
                return true;
            }
            case R.id.add_to_play_queue:
            {
                handlePlayAll(UpNextMode.ADD_TO_PLAY_QUEUE, false);
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }
    // endregion

    /*
     * (non-Javadoc)
     * @see com.ixrelin.retune.LibraryCommServiceCommunicatorActivity#serviceBound()
     */
    @Override
    protected void serviceBound()
    {
        super.serviceBound();

        artistsView.setLibraryServiceCommunicator(service);

        // Passes genresView, which may be null when the layout lacks the genres list.
        setFragmentService(genresView);

        if(nowPlaying != null)
        {
            nowPlaying.setLibraryServiceCommunicator(service);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outstate)
    {
        super.onSaveInstanceState(outstate);

        if(selectedGenre != null)
        {
            outstate.putString(SELECTED_GENRE, selectedGenre.getName());
        }
    }

    // region Helpers
    /**
     * If the specified fragment exists, give the genres fragment the service.
     * @param fragment The fragment to check for.
     */
    protected void setFragmentService(MediaViewFragment<?> fragment)
    {
        // Only a non-null argument leads to genresView receiving the service.
        if(fragment != null)
        {
            genresView.setLibraryServiceCommunicator(service);
        }
    }

    /**
     * Sets up the genres display fragment.
     */
     protected void setupGenresFragment()
     {
         // Highlight the selected genre and set the listener for the genres view fragment.
         genresView.setHighLightRow(selectedGenre.getIndex());
         // Clicking a genre switches the selection in place instead of opening a new activity;
         // updating selectedGenre makes the menu actions and saved state follow the new genre.
         genresView.setOnLibraryObjectClickedListener
                 (
                         new MediaViewFragment.OnLibraryObjectClickedListener<Genre>()
                         {
                             @Override
                             public void libraryObjectClicked(Genre libraryObject)
                             {
                                 // Set the activity title to the name of the genre that was selected.
                                 setTitle(libraryObject.getName());
                                 // Set the selected genre to the one that was clicked on.
                                 selectedGenre = libraryObject;
                                 // Set the the artist fragment selected genre.
                                 artistsView.setSelectGenre(libraryObject);

                                 // Artists are requested only when the genre has none loaded; the
                                 // list is refreshed below in either case.
                                 if(libraryObject.getArtists() == null)
                                 {
                                     service.getArtistsForGenre(libraryObject);
                                 }

                                 // Moves the highlight to the clicked genre's index.
                                 genresView.setHighLightRow(libraryObject.getIndex());
                                 artistsView.updateListDisplay();
                             }
                         }
                 );
     }
    // endregion

    // region Options Menu Item Handling
    /**
     * Handles the view all options item.
     */
    private void handleViewAll()
    {
        Intent intent = new Intent(this, SongsViewActivity.class);

        // Without a selected genre the songs view starts with no genre extra.
        if(selectedGenre != null)
        {
            intent.putExtra(SELECTED_GENRE,
                    selectedGenre.getName());

            // Songs are requested only when the genre has none loaded yet.
            if(selectedGenre.getSongs() == null)
            {
                service.getAlbumsForGenre(selectedGenre, true);
            }
        }

        startActivity(intent);
    }

    /**
     * Handles the play all options item.
     * @param upNextModeChange The {@link UpNextMode} the provided playable
     *                         sequences will be added with.
     * @param setShuffle true if it is desired that the mode also be set to
     *                   shuffle, otherwise false.
     */
    private void handlePlayAll(int upNextModeChange, boolean setShuffle)
    {
        // The whole selected genre is cued with the chosen mode.
        CueMusicOptions cueMusicOptions =
                new CueMusicOptions(selectedGenre, upNextModeChange, setShuffle);

        service.cueMusic(cueMusicOptions);
    }
    // endregion

    // region INotificationListener Overrides
    /*
     * (non-Javadoc)
     *
     * @see com.ixrelin.library.notifications.INotificationListener#
     * handleNotification(com.ixrelin.library.notifications.Notification)
     */
    @Override
    public void handleNotification(Notification<NotificationType> notification)
    {
        switch (notification.getType())
        {
            case THEME_UPDATED:
            {
                recreate();
                break;
            }
            case GET_ARTISTS_FOR_GENRE_FAILED:
            {
                handleNetworkError(R.string.communication_error, R.string.failed_to_get_artists_for_genre,
                        notification.getBody());
                break;
            }
            // Database switches and disconnects finish the activity, since the selected genre came
            // from the database current at creation.
            case SWITCH_DATABASES:
            case REBUILD_CONNECTION:
            case DISCONNECT_IN_BACKGROUND:
            case DISCONNECT_FROM_LIBRARY:
            {
                finish();
                break;
            }
        }
    }
    // endregion
}
