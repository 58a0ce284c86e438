/*
 * Shows the albums for one of three selections (a genre with an artist, a composer, or an artist
 * alone), read from saved state or, failing that, from the launch extras. onCreate looks up the
 * selected objects in LibraryInformation's current database and hands them to the albums fragment.
 * serviceBound later gives that fragment and the optional mini now-playing fragment the service
 * communicator, which the menu handlers also use to request songs or cue music. The activity
 * registers with the NotificationEmitter singleton at the end of onCreate and unregisters in
 * onDestroy. onSaveInstanceState writes the same keys onCreate reads, so a recreated activity
 * rebuilds the same selection.
 */
package com.ixrelin.retune;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.data.Artist;
import com.ixrelin.retune.data.Composer;
import com.ixrelin.retune.data.CueMusicOptions;
import com.ixrelin.retune.data.Genre;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.enums.UpNextMode;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.fragments.AlbumsViewFragment;
import com.ixrelin.retune.ui.fragments.NanoNowPlayingViewFragment;

/**
 * Activity that displays the list of albums for a given {@link Genre}, {@link Artist} combination.
 */
public class AlbumsViewActivity extends LibraryCommServiceCommunicatorActivity implements INotificationListener<NotificationType>
{
    // region Static Fields
    private static final String TAG = AlbumsViewActivity.class.getSimpleName();

    /**
     * Bundle keys shared by onCreate, onSaveInstanceState and handleViewAll, which forwards them
     * to SongsViewActivity; genre and composer travel by name, the artist by its persistent id as
     * a long.
     */
    public static final String SELECTED_GENRE = "selectedGenre";
    public static final String SELECTED_ARTIST = "selectedArtist";
    public static final String SELECTED_COMPOSER = "selectedComposer";
    /**
     * When true, the artist id is resolved among search objects instead of the database's artists,
     * and the flag is passed on to the fragment and to the songs screen.
     */
    public static final String USE_SEARCH = "useSearch";

    /**
     * All message types that are important to this class.
     */
    private static final NotificationType[] s_interestedTypes =
            {
                    NotificationType.THEME_UPDATED,
                    NotificationType.GET_ALBUMS_BY_ARTIST_FAILED,
                    NotificationType.GET_SONGS_BY_ARTIST_FAILED,
                    NotificationType.GET_ALBUMS_BY_ARTIST_FOR_GENRE_FAILED,
                    NotificationType.GET_ALBUMS_FOR_COMPOSER_FAILED,
                    NotificationType.GET_ALBUMS_BY_ARTIST_FOR_GENRE_FAILED,
                    NotificationType.DISCONNECT_FROM_LIBRARY,
                    NotificationType.REBUILD_CONNECTION,
                    NotificationType.DISCONNECT_IN_BACKGROUND,
                    NotificationType.SWITCH_DATABASES
            };
    // endregion

    // region Fields
    private Genre selectedGenre;
    /**
     * Which of these three are non-null records the branch onCreate took; onSaveInstanceState,
     * handleViewAll and handlePlayAll all branch on or pass them as they stand.
     */
    private Composer selectedComposer;
    private Artist selectedArtist;
    private AlbumsViewFragment albumsView;
    /**
     * Stays null when the layout has no miniNowPlaying fragment, which is why serviceBound checks
     * it before use.
     */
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
        // The superclass onCreate runs first; checkIfServiceIsRunning and handleWhenServiceIsNotOn
        // below come from that base class.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.albums_view);
        albumsView = (AlbumsViewFragment)getFragmentManager().findFragmentById(R.id.albums);

        // If the service is not running we can't proceed.
        if(!checkIfServiceIsRunning())
        {
            handleWhenServiceIsNotOn();
            return;
        }

        // Saved state wins over the launch extras, so after a rotation the bundle is what
        // onSaveInstanceState wrote, with the same keys, and the same branch is taken again.
        Bundle bundle = savedInstanceState;

        if(bundle == null)
        {
            bundle = getIntent().getExtras();
        }

        // Order matters: a genre bundle also carries SELECTED_ARTIST, so genre is tested first,
        // then composer, and only otherwise is the artist id used alone. For example
        // {selectedGenre:"Jazz", selectedArtist:42} takes the genre path and resolves artist 42
        // inside that genre.
        if(bundle.containsKey(SELECTED_GENRE))
        {
            initializeWithGenre(bundle);
        }
        else if (bundle.containsKey(SELECTED_COMPOSER))
        {
            initializeWithComposer(bundle);
        }
        else
        {
            // Bundle.getLong yields 0 when the key is absent.
            long artistId = bundle.getLong(SELECTED_ARTIST);

            if (bundle.getBoolean(USE_SEARCH))
            {
                // The search object found under this id is cast to Artist, so the id must name an
                // artist among the search results.
                selectedArtist = (Artist)LibraryInformation.getInstance()
                        .getCurrentDatabase().getSearchObject(artistId);
            }
            else
            {
                selectedArtist = LibraryInformation.getInstance()
                        .getCurrentDatabase().getArtist(artistId);
            }

            albumsView.setSelectedArtist(selectedArtist);
            // Set the activity's title to the selected artist.
            setTitle(selectedArtist.getName());
        }

        // Make sure the albumsView gets the USE_SEARCH flag.
        albumsView.setUseSearch(bundle.getBoolean(USE_SEARCH));

        // Get the now playing view.
        nowPlaying = (NanoNowPlayingViewFragment)getFragmentManager()
                .findFragmentById(R.id.miniNowPlaying);

        // Registration happens only after setup succeeds; the early return above skips it.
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
        // Pairs with the addListener call in onCreate, so the singleton emitter stops delivering
        // to this destroyed activity.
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
        // onPrepareOptionsMenu runs each time the menu is shown, so item visibility follows the
        // library's current capabilities rather than those at creation.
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
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing SearchViewActivity forward and closes
                // the activities above it, instead of stacking another search screen.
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
                // Shuffle is the only item that also asks for the shuffle flag; every other play
                // item passes false.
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

        // Fragments get the communicator only once the service is bound; before this they have
        // none to send requests through.
        albumsView.setLibraryServiceCommunicator(service);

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
        // The superclass saves view and fragment state first; the selection keys are added
        // afterwards.
        super.onSaveInstanceState(outstate);

        if(selectedGenre != null)
        {
            outstate.putString(SELECTED_GENRE, selectedGenre.getName());
        }

        if(selectedComposer != null)
        {
            outstate.putString(SELECTED_COMPOSER, selectedComposer.getName());
        }

        if(selectedArtist != null)
        {
            outstate.putLong(SELECTED_ARTIST, selectedArtist.getPersistentId());
        }

        // The flag comes from the launch intent, not from the current selection, and is written
        // only when true; onCreate's getBoolean reads false when the key is absent.
        if(getIntent().getExtras().getBoolean(USE_SEARCH))
        {
            outstate.putBoolean(USE_SEARCH, true);
        }
    }

    // region Helpers
    /**
     * Initializes the activity using the {@link Genre} and {@link Artist}
     * in the provided {@link Bundle}.
     * @param bundle The {@link Bundle} with the name of the {@link Genre}
     *               and the persistent id of the {@link Artist} that will
     *               be used to initialize the activity.
     */
    public void initializeWithGenre(Bundle bundle)
    {
        String genreName = bundle.getString(SELECTED_GENRE);
        long artistId = bundle.getLong(SELECTED_ARTIST);
        // Get the selected genre and artist.
        selectedGenre = LibraryInformation.getInstance().getCurrentDatabase().getGenre(genreName);
        // The artist is looked up through the genre object, not the database, so only artists
        // belonging to that genre are found.
        selectedArtist = selectedGenre.getArtist(artistId);

        albumsView.setSelectedGenre(selectedGenre);
        albumsView.setSelectedArtist(selectedArtist);

        // Set the activity's title to the selected artist.
        setTitle(selectedArtist.getName());
    }

    /**
     * Initializes the activity using the {@link Composer}
     * in the provided {@link Bundle}.
     * @param bundle The {@link Bundle} with the name of the
     *               {@link Composer} that will be used to
     *               initialize the activity.
     */
    public void initializeWithComposer(Bundle bundle)
    {
        String composerName = bundle.getString(SELECTED_COMPOSER);

        // The composer is found by name in the current database, matching how onSaveInstanceState
        // and handleViewAll store it.
        selectedComposer = LibraryInformation.getInstance()
                .getCurrentDatabase().getComposer(composerName);

        albumsView.setSelectedComposer(selectedComposer);
        albumsView.setSelectedArtist(selectedArtist);
        setTitle(selectedComposer.getName());
    }

    /**
     * Handles the view all options item.
     */
    private void handleViewAll()
    {
        Intent intent = new Intent(this, SongsViewActivity.class);

        if(selectedGenre != null)
        {
            intent.putExtra(SELECTED_GENRE,
                    selectedGenre.getName());
        }

        if(selectedComposer != null)
        {
            intent.putExtra(SELECTED_COMPOSER,
                    selectedComposer.getName());
        }

        if(selectedArtist != null)
        {
            intent.putExtra(SELECTED_ARTIST,
                    selectedArtist.getPersistentId());
        }

        // The ternary yields the same value as getBoolean alone; absent extras key means false.
        boolean useSearch = getIntent().getExtras().getBoolean(USE_SEARCH) ? true : false;
        intent.putExtra(USE_SEARCH, useSearch);

        // The songs screen is started first, then songs are requested only if the matching object
        // has none yet (null), so already loaded lists are not fetched again. The order is genre,
        // composer, artist: with a genre and an artist whose songs are null,
        // getSongsByArtistForGenre is called.
        startActivity(intent);

        if(selectedGenre != null &&
           selectedArtist.getSongs() == null)
        {
            service.getSongsByArtistForGenre(selectedGenre, selectedArtist);
        }
        else if(selectedComposer != null &&
                selectedComposer.getSongs() == null)
        {
            service.getSongsForComposer(selectedComposer);
        }
        else if(selectedArtist != null &&
                selectedArtist.getSongs() == null)
        {
            service.getSongsByArtist(selectedArtist);
        }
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
        // The three selection fields are passed as they stand, nulls included, together with the
        // chosen mode and shuffle flag; the service then cues whatever the options describe.
        CueMusicOptions cueMusicOptions = CueMusicOptions.generateOptions
                (
                        null,
                        selectedComposer,
                        selectedGenre,
                        selectedArtist,
                        null,
                        null,
                        upNextModeChange,
                        setShuffle
                );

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
        // Types handled here match the list registered in onCreate; anything else falls through
        // the switch without effect.
        switch (notification.getType())
        {
            case THEME_UPDATED:
            {
                // recreate rebuilds the activity so the new theme applies; the selection survives
                // through onSaveInstanceState and onCreate.
                recreate();
                break;
            }
            case GET_ALBUMS_BY_ARTIST_FAILED:
            {
                // Each failure type maps to its own message resource; the notification body is
                // passed on to handleNetworkError together with the shared title.
                handleNetworkError(R.string.communication_error, R.string.failed_to_get_albums_for_artist,
                        notification.getBody());
                break;
            }
            case GET_SONGS_BY_ARTIST_FAILED:
            {
                handleNetworkError(R.string.communication_error, R.string.failed_to_get_songs_by_artist,
                        notification.getBody());
                break;
            }
            case GET_ALBUMS_BY_ARTIST_FOR_GENRE_FAILED:
            {
                handleNetworkError(R.string.communication_error, R.string.failed_to_get_albums_by_artist_for_genre,
                        notification.getBody());
                break;
            }
            case GET_ALBUMS_FOR_COMPOSER_FAILED:
            {
                handleNetworkError(R.string.communication_error, R.string.failed_to_get_albums_for_composer,
                        notification.getBody());
                break;
            }
            case GET_ALBUMS_BY_ARTIST_FOR_GENRE_FINISHED:
            {
                handleNetworkError(R.string.communication_error, R.string.failed_to_get_albums_by_artist_for_genre,
                        notification.getBody());
                break;
            }
            // All four end this screen, since the objects held here were taken from the current
            // database and connection.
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
