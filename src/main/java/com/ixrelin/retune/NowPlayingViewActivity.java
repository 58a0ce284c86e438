/*
 * Now-playing screen built on the service-bound base activity. If no library database is loaded,
 * onCreate redirects; otherwise it clones the current player session, refreshes the menu and
 * registers for a fixed set of notifications. Session notifications replace that copy and
 * invalidate the menu. onPrepareOptionsMenu then shows the artist, album, genius and station items
 * only for media kind 1 sessions whose data is available. Menu choices ask the service to load
 * albums or songs and then open the matching list activity. Disconnect, database switch and
 * rebuild notifications finish the activity.
 */
package com.ixrelin.retune;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixrelin.library.helpers.DisplayInformation;
import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.notifications.bodies.ErrorCodeBody;
import com.ixrelin.retune.data.Album;
import com.ixrelin.retune.data.Artist;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.fragments.NowPlayingViewFragment;

public class NowPlayingViewActivity extends LibraryCommServiceCommunicatorActivity implements INotificationListener<NotificationType> {


    @SuppressWarnings("unused")
    private static final String TAG = NowPlayingViewActivity.class.getSimpleName();

    /**
     * Taken from the layout in onCreate; serviceBound runs from the asynchronous connection
     * callback, which arrives after onCreate returns, so this is already set by then.
     */
    private NowPlayingViewFragment nowPlayingFragment;

    /**
     * Taken with clone() in onCreate and later replaced by notification bodies; null when onCreate
     * redirected, which onPrepareOptionsMenu checks.
     */
    private PlayerSession session;

    /**
     * The same array goes to addListener and removeListener, so registration and removal cover the
     * same types.
     */
    private static final NotificationType[] s_interestedTypes = new NotificationType[]
            {
                    NotificationType.THEME_UPDATED,
                    NotificationType.DISCONNECT_FROM_LIBRARY,
                    NotificationType.REBUILD_CONNECTION,
                    NotificationType.GET_ALL_ALBUMS_FINISHED,
                    NotificationType.GET_ALL_ARTISTS_FINISHED,
                    NotificationType.DISCONNECT_IN_BACKGROUND,
                    NotificationType.CUE_GENIUS_FAILED,
                    NotificationType.SWITCH_DATABASES,
                    NotificationType.SET_VISUALIZER_FAILED,
                    NotificationType.UPDATE_PLAYER_STATUS,
                    NotificationType.NOW_PLAYING_ARTIST_UPDATED
            };

    /* (non-Javadoc)
     * @see com.ixrelin.retune.LibraryCommServiceCommunicatorActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView( R.layout.now_playing_view );

        nowPlayingFragment = (NowPlayingViewFragment)this.getFragmentManager().findFragmentById( R.id.nowPlayingFragment );

        if( !this.checkIfServiceIsRunning() ){
            this.handleWhenServiceIsNotOn();
        }
        else
        {
            session = LibraryInformation.getInstance().getPlayerSession().clone();
            sessionUpdated();
            // Registered only when a database exists; the other branch finishes the activity at
            // once.
            NotificationEmitter.getInstance().addListener( s_interestedTypes, this );
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        NotificationEmitter.getInstance().removeListener( s_interestedTypes, this );
    }

    /* (non-Javadoc)
     * @see com.ixrelin.retune.LibraryCommServiceCommunicatorActivity#serviceBound()
     */
    @Override
    public void serviceBound() {
        super.serviceBound();

        nowPlayingFragment.setLibraryServiceCommunicator( service );
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.now_plaing_view_menu, menu);
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem goToArtist = menu.findItem( R.id.go_to_artist );
        MenuItem goToAlbum = menu.findItem( R.id.go_to_album );
        MenuItem createPlaylist = menu.findItem( R.id.create_genious_playlist );
        MenuItem createStationFromSong = menu.findItem( R.id.create_station_from_song );

        // Only media kind 1 can show the four song-related items; any other kind, or no session,
        // hides all of them.
        if( session != null && session.getMediaKind() == 1 )
        {
            createStationFromSong.setVisible( LibraryInformation.getInstance().getTunesRadioDatabase() != null );
            createPlaylist.setVisible( session.isGeniusShuffleSupported() && session.isGeniusSupported() );
            // Shown only when the artist name is non-empty and the current database finds it;
            // lookups can fail until artists load, which is why GET_ALL_ARTISTS_FINISHED refreshes
            // the menu.
            if( session.getRealArtistName() != null && !session.getRealArtistName().equals("") )
            {
                goToArtist.setVisible( LibraryInformation.getInstance().getCurrentDatabase().getArtist( session.getRealArtistName() ) != null );
            }
            else
            {
                goToArtist.setVisible( false );
            }

            if( session.getAlbum() != null && !session.getAlbum().equals("") )
            {
                // Visibility is tested on the album name but looked up by album id.
                goToAlbum.setVisible( LibraryInformation.getInstance().getCurrentDatabase().getAlbum( session.getAlbumId() ) != null );
            }
            else
            {
                goToAlbum.setVisible( false );
            }

        }
        else
        {
            createStationFromSong.setVisible( false );
            createPlaylist.setVisible( false );
            goToArtist.setVisible( false );
            goToAlbum.setVisible( false );
        }
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        Intent intent;
        switch( item.getItemId() )
        {
            case R.id.go_to_artist:
                // Looked up again at click time because the menu may be stale; if the artist is
                // missing, nothing opens but the click still counts as handled.
                Artist goToArtist = LibraryInformation.getInstance().getCurrentDatabase().getArtist( session.getRealArtistName() );
                if( goToArtist != null )
                {
                    // Multi-album artists open AlbumsViewActivity on phones and SongsViewActivity
                    // on tablets; single-album artists open SongsViewActivity on both.
                    Class<?> classToOpen = AlbumsViewActivity.class;
                    boolean isTablet = DisplayInformation.isTablet( this );
                    if( isTablet )
                    {
                        classToOpen = SongsViewActivity.class;
                    }

                    // If the artist has more than one album, then open up the albums activity
                    if( goToArtist.getAlbumCount() > 1 )
                    {
                        // On a tablet, make sure the songs are loaded as well.
                        if( isTablet && goToArtist.getSongs() == null )
                        {
                            service.getAlbumsByArtist(goToArtist, true);
                        }
                        else if( goToArtist.getAlbums() == null )
                        {
                            service.getAlbumsByArtist(goToArtist);
                        }

                        intent = new Intent( this, classToOpen );
                        // Only the persistent id is passed; the receiving activity looks up the
                        // artist itself.
                        intent.putExtra( "selectedArtist", goToArtist.getPersistentId() );
                        startActivity( intent );
                    }
                    else
                    {
                        // Single-album artists go straight to the song list, so songs are
                        // requested first when none are loaded.
                        if( goToArtist.getSongs() == null )
                        {
                            service.getAlbumsByArtist(goToArtist, true);
                        }

                        intent = new Intent( this, SongsViewActivity.class );
                        intent.putExtra( "selectedArtist", goToArtist.getPersistentId() );
                        startActivity( intent );
                    }
                }
                result = true;
                break;
            case R.id.go_to_album:
                Album goToAlbum = LibraryInformation.getInstance().getCurrentDatabase().getAlbum( session.getAlbumId() );
                if( goToAlbum != null )
                {
                    // If this album hasn't been loaded yet, then load up all its songs.
                    if( goToAlbum.getSongs() == null )
                    {
                        // The request is made before the activity starts, so the album screen can
                        // show the songs once they load.
                        service.getSongsForAlbum(goToAlbum);
                    }
                    intent = new Intent( this, SongsViewActivity.class );
                    intent.putExtra( "selectedAlbum", goToAlbum.getPersistentId() );
                    startActivity( intent );
                }
                result = true;
                break;
            case R.id.create_genious_playlist:
                // Genius is cued from the shared live session, while station creation uses this
                // activity's session copy; both return the result of the base handlers.
                service.cueGenius( LibraryInformation.getInstance().getPlayerSession() );
                result = super.onOptionsItemSelected( item );
                break;
            case R.id.create_station_from_song:
                service.createStationFromItem( session );
                result = super.onOptionsItemSelected( item );
                break;
            default:
                result = super.onOptionsItemSelected( item );
                break;
        }
        return result;
    }

    protected void sessionUpdated()
    {
        // Menu visibility is recomputed by onPrepareOptionsMenu after this call.
        this.invalidateOptionsMenu();
    }

    /* (non-Javadoc)
     * @see com.ixrelin.library.notifications.INotificationListener#handleNotification(com.ixrelin.library.notifications.Notification)
     */
    @Override
    public void handleNotification( Notification<NotificationType> notification )
    {
        ErrorCodeBody networkError;
        Intent intent;
        switch( notification.getType() )
        {
            case THEME_UPDATED:
                // Recreating rebuilds the views so the new theme applies.
                this.recreate();
                break;
            case DISCONNECT_FROM_LIBRARY:
                // When this is the only activity in its task, the library selection screen is
                // started first, so finishing does not leave the task empty.
                if( this.isTaskRoot() )
                {
                    intent = new Intent( this, SelectLibraryViewActivity.class );
                    this.startActivity( intent );
                }
                this.finish();
                break;
            case SWITCH_DATABASES:
            case DISCONNECT_IN_BACKGROUND:
            case REBUILD_CONNECTION:
                this.finish();
                break;
            case CUE_GENIUS_FAILED:
                networkError = (ErrorCodeBody)notification.getBody();
                // An error code of 907 gets the not-enough-genius-data message; any other code
                // gets the general cue failure message.
                if( networkError.getErrorCode() == 907 )
                {
                    handleNetworkError( R.string.communication_error, R.string.not_enough_genius_data, notification.getBody() );
                }
                else
                {
                    handleNetworkError( R.string.communication_error, R.string.failed_to_cue_genius_playlist, notification.getBody() );
                }
                break;
            case SET_VISUALIZER_FAILED:
                handleNetworkError( R.string.communication_error, R.string.failed_to_toggle_visualizer, notification.getBody() );
                break;
            case GET_ALL_ALBUMS_FINISHED:
            case GET_ALL_ARTISTS_FINISHED:
                // Albums or artists may now be found, so refresh the action bar items
                this.sessionUpdated();
                break;
            case NOW_PLAYING_ARTIST_UPDATED:
            case UPDATE_PLAYER_STATUS:
                // Both types carry a PlayerSession body, which replaces the local copy before the
                // menu refreshes.
                session = (PlayerSession)notification.getBody();
                this.sessionUpdated();
                break;
        }
    }
}
