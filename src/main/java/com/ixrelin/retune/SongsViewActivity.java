/*
 * Shows the songs for one library selection: a playlist, a genius mix, a composer, a genre, a
 * genre and artist, an artist or an album. onCreate reads the selection from saved state or intent
 * extras, resolves it against the current database, sets the title and hands all five selection
 * fields to the songs fragment. When the layout includes a matching side-list fragment, a setupFor
 * method shows only that list and wires its clicks to switch the selection in place. Once the
 * service is bound, its communicator is passed to every fragment present. Menu actions queue the
 * selection, and emitter notifications either report errors or recreate or finish the activity.
 */
package com.ixrelin.retune;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ixrelin.library.helpers.DisplayInformation;
import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.data.Album;
import com.ixrelin.retune.data.Artist;
import com.ixrelin.retune.data.Composer;
import com.ixrelin.retune.data.CueMusicOptions;
import com.ixrelin.retune.data.GeniusMixPlaylist;
import com.ixrelin.retune.data.Genre;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.Playlist;
import com.ixrelin.retune.data.enums.UpNextMode;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.fragments.AlbumsViewFragment;
import com.ixrelin.retune.ui.fragments.ArtistsViewFragment;
import com.ixrelin.retune.ui.fragments.ComposersViewFragment;
import com.ixrelin.retune.ui.fragments.GeniusMixesViewFragment;
import com.ixrelin.retune.ui.fragments.GenresViewFragment;
import com.ixrelin.retune.ui.fragments.MediaViewFragment;
import com.ixrelin.retune.ui.fragments.NanoNowPlayingViewFragment;
import com.ixrelin.retune.ui.fragments.PlaylistsViewFragment;
import com.ixrelin.retune.ui.fragments.SongsViewFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SongsViewActivity extends LibraryCommServiceCommunicatorActivity implements INotificationListener<NotificationType> {

    /**
     * Keys shared by the intent extras and the saved state. onSaveInstanceState stores the
     * playlist as an int id, the genre and composer as names, and the artist and album as long
     * persistent ids, which are the types onCreate reads back.
     */
    public static final String SELECTED_PLAYLIST = "selectedPlaylist";
    public static final String SELECTED_GENRE = "selectedGenre";
    public static final String SELECTED_COMPOSER = "selectedComposer";
    public static final String SELECTED_ARTIST = "selectedArtist";
    public static final String SELECTED_ALBUM = "selectedAlbum";
    /**
     * Boolean key. When true, the artist or album id is resolved through the database's search
     * objects instead of its main lists.
     */
    public static final String USE_SEARCH = "useSearch";
    private static final String TAG = SongsViewActivity.class.getSimpleName();
    /**
     * Base set of notification types. getInterestedNotificationTypes copies it and may append to
     * it, and that result is used both to register the listener in onCreate and to remove it in
     * onDestroy.
     */
    private static final NotificationType[] s_interestedTypes = {NotificationType.THEME_UPDATED, NotificationType.CUE_MUSIC_FAILED,
            NotificationType.GET_SONGS_BY_ARTIST_FOR_ALBUM_FAILED, NotificationType.GET_SONGS_BY_ARTIST_FAILED,
            NotificationType.GET_SONGS_FOR_ALBUM_FAILED, NotificationType.GET_SONGS_FOR_ALBUM_BY_ARTIST_FOR_GENRE_FAILED,
            NotificationType.GET_SONGS_BY_ARTIST_FOR_GENRE_FAILED, NotificationType.GET_SONGS_FOR_GENRE_FAILED,
            NotificationType.GET_SONGS_FOR_COMPOSER_FAILED, NotificationType.GET_ALBUMS_BY_ARTIST_FAILED,
            NotificationType.GET_SONGS_FOR_PLAYLIST_FAILED, NotificationType.DISCONNECT_FROM_LIBRARY,
            NotificationType.REBUILD_CONNECTION, NotificationType.DISCONNECT_IN_BACKGROUND, NotificationType.SWITCH_DATABASES};
    /**
     * Taken from the layout and used without a null check in onCreate and serviceBound, so every
     * layout returned by getLayoutId must contain R.id.songs.
     */
    private SongsViewFragment songsView;
    /**
     * The five selection fields. Null means that part is not selected. All five are always passed
     * together to songsView and to CueMusicOptions, so their combination decides which songs are
     * shown and queued.
     */
    private Playlist selectedPlaylist = null;
    private Genre selectedGenre = null;
    private Composer selectedComposer = null;
    private Artist selectedArtist = null;
    private Album selectedAlbum = null;
    /**
     * Container holding the side-list fragment views. viewFragment prunes it down to the one list
     * in use.
     */
    private ViewGroup fragmentViewer = null;
    private NanoNowPlayingViewFragment nowPlaying = null;
    /**
     * The side-list fragments are null when the layout has no fragment with that id. Each setupFor
     * method and serviceBound checks for null before using them.
     */
    private GenresViewFragment genresView = null;
    private ArtistsViewFragment artistsView = null;
    private AlbumsViewFragment albumsView = null;
    private ComposersViewFragment composersView = null;
    private PlaylistsViewFragment playlistsView = null;
    private GeniusMixesViewFragment mixesView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from an overridable hook, so a subclass can supply its own layout as
        // long as it keeps the same fragment ids.
        setContentView(getLayoutId());
        songsView = (SongsViewFragment) getFragmentManager().findFragmentById(R.id.songs);

        genresView = (GenresViewFragment) getFragmentManager().findFragmentById(R.id.genres);
        artistsView = (ArtistsViewFragment) getFragmentManager().findFragmentById(R.id.artists);
        albumsView = (AlbumsViewFragment) getFragmentManager().findFragmentById(R.id.albums);
        composersView = (ComposersViewFragment) getFragmentManager().findFragmentById(R.id.composers);
        playlistsView = (PlaylistsViewFragment) getFragmentManager().findFragmentById(R.id.playlists);
        mixesView = (GeniusMixesViewFragment) getFragmentManager().findFragmentById(R.id.mixes);
        fragmentViewer = (ViewGroup) findViewById(R.id.fragmentViewer);

        // When the service is not running, nothing is restored and no notification listener is
        // registered.
        if (!checkIfServiceIsRunning()) {
            handleWhenServiceIsNotOn();
        } else {
            // Saved state takes precedence over the intent, so a recreate restores the last
            // selection clicked in a side list rather than the one the activity was started with.
            // The click listeners update the fields that onSaveInstanceState writes out.
            Bundle extras = savedInstanceState;
            if (extras == null) {
                extras = getIntent().getExtras();
            }
            // The order of the checks sets the priority: playlist, then composer, then genre, then
            // artist, then album. For example, extras holding both a genre and an artist enter the
            // genre branch, and the artist is looked up inside that genre.
            if (extras.containsKey(SELECTED_PLAYLIST)) {
                int selectedPlaylistId = extras.getInt(SELECTED_PLAYLIST);
                selectedPlaylist = LibraryInformation.getInstance().getCurrentDatabase().getPlaylist(selectedPlaylistId);
                setTitle(selectedPlaylist.getName());
                // A genius mix playlist is shown alongside the mixes list, and any other playlist
                // alongside the playlists list.
                if (selectedPlaylist instanceof GeniusMixPlaylist) {
                    setupForGeniusMixes();
                } else {
                    setupForPlaylists();
                }
            } else if (extras.containsKey(SELECTED_COMPOSER)) {
                String selectedComposerName = extras.getString(SELECTED_COMPOSER);
                selectedComposer = LibraryInformation.getInstance().getCurrentDatabase().getComposer(selectedComposerName);
                // With an album, the title becomes the album name, but setupForComposers still
                // highlights the composer row.
                if (extras.containsKey(SELECTED_ALBUM)) {
                    long selectedAlbumId = extras.getLong(SELECTED_ALBUM);
                    selectedAlbum = selectedComposer.getAlbum(selectedAlbumId);
                    setTitle(selectedAlbum.getName());
                } else {
                    setTitle(selectedComposerName);
                }
                setupForComposers();
            } else if (extras.containsKey(SELECTED_GENRE)) {
                String selectedGenreName = extras.getString(SELECTED_GENRE);
                selectedGenre = LibraryInformation.getInstance().getCurrentDatabase().getGenre(selectedGenreName);
                if (extras.containsKey(SELECTED_ARTIST)) {
                    long selectedArtistId = extras.getLong(SELECTED_ARTIST);
                    // Here the artist is resolved from the selected genre and the album from that
                    // artist, not from the whole database.
                    selectedArtist = selectedGenre.getArtist(selectedArtistId);
                    // The title stays the artist's name even when an album is also selected.
                    setTitle(selectedArtist.getName());
                    if (extras.containsKey(SELECTED_ALBUM)) {
                        long selectedAlbumId = extras.getLong(SELECTED_ALBUM);
                        selectedAlbum = selectedArtist.getAlbum(selectedAlbumId);
                    }
                    setupForGenreAndArtists();
                } else {
                    setTitle(selectedGenre.getName());
                    setupForGenres();
                }
            } else if (extras.containsKey(SELECTED_ARTIST)) {
                long selectedArtistId = extras.getLong(SELECTED_ARTIST);
                // getBoolean returns false when the key is absent. When the flag is true, the
                // object returned for the id is cast to Artist.
                if (extras.getBoolean(USE_SEARCH)) {
                    selectedArtist = (Artist) LibraryInformation.getInstance().getCurrentDatabase().getSearchObject(selectedArtistId);
                } else {
                    selectedArtist = LibraryInformation.getInstance().getCurrentDatabase().getArtist(selectedArtistId);
                }
                setTitle(selectedArtist.getName());
                if (extras.containsKey(SELECTED_ALBUM)) {
                    long selectedAlbumId = extras.getLong(SELECTED_ALBUM);
                    selectedAlbum = selectedArtist.getAlbum(selectedAlbumId);
                }
                // The argument is whether the USE_SEARCH key is present at all, not its value.
                setupForArtists(extras.containsKey(USE_SEARCH));
            } else if (extras.containsKey(SELECTED_ALBUM)) {
                long selectedAlbumId = extras.getLong(SELECTED_ALBUM);
                if (extras.getBoolean(USE_SEARCH)) {
                    selectedAlbum = (Album) LibraryInformation.getInstance().getCurrentDatabase().getSearchObject(selectedAlbumId);
                } else {
                    selectedAlbum = LibraryInformation.getInstance().getCurrentDatabase().getAlbum(selectedAlbumId);
                }
                setTitle(selectedAlbum.getName());
                setupForAlbums(extras.containsKey(USE_SEARCH));
            }

            // These calls run after every branch, so each call passes its field even when null.
            // This tells the fragment which parts are not part of the selection.
            songsView.setSelectedComposer(selectedComposer);
            songsView.setSelectedGenre(selectedGenre);
            songsView.setSelectedArtist(selectedArtist);
            songsView.setSelectedAlbum(selectedAlbum);
            songsView.setSelectedPlaylist(selectedPlaylist);
            // The mini now-playing fragment may be absent from the layout, which is why
            // serviceBound checks it for null.
            nowPlaying = (NanoNowPlayingViewFragment) getFragmentManager().findFragmentById(R.id.miniNowPlaying);
            // Registration here pairs with removal in onDestroy. Both calls rebuild the array with
            // getInterestedNotificationTypes, so they match as long as isTablet gives the same
            // answer.
            NotificationEmitter.getInstance().addListener(getInterestedNotificationTypes(), this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so the emitter no longer calls handleNotification on this destroyed
        // instance, which would otherwise call recreate or finish on it.
        NotificationEmitter.getInstance().removeListener(getInterestedNotificationTypes(), this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.song_view_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is re-evaluated each time it is prepared. Up-next items follow hasUpNext and
        // the play-queue item follows hasEditablePlayQueue. Other items keep the visibility they
        // were inflated with.
        boolean showUpNextItems = LibraryInformation.getInstance().hasUpNext();
        boolean showPlayQueueItems = LibraryInformation.getInstance().hasEditablePlayQueue();

        // Show up-next enabled items
        menu.findItem(R.id.play_next).setVisible(showUpNextItems);
        menu.findItem(R.id.add_to_up_next).setVisible(showUpNextItems);

        // Show play queue editing items
        menu.findItem(R.id.add_to_play_queue).setVisible(showPlayQueueItems);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True for the ids handled here. Any other item goes to the base class, and its result is
        // returned.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.search:
                Intent intent = new Intent(this, SearchViewActivity.class);
                // With CLEAR_TOP, if a SearchViewActivity is already in the task, the activities
                // above it are cleared and it is brought forward instead of a second copy being
                // stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.play_all:
                // Each play action queues the whole current selection in a different UpNextMode.
                // Only shuffle passes addShuffle as true.
                handlePlayAll(UpNextMode.PLAY_NOW, false);
                break;
            case R.id.shuffle:
                handlePlayAll(UpNextMode.SHUFFLE, true);
                break;
            case R.id.play_next:
                handlePlayAll(UpNextMode.PLAY_NEXT, false);
                break;
            case R.id.add_to_up_next:
                handlePlayAll(UpNextMode.ADD_TO_UP_NEXT, false);
                break;
            case R.id.add_to_play_queue:
                handlePlayAll(UpNextMode.ADD_TO_PLAY_QUEUE, false);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void serviceBound() {
        super.serviceBound();
        // songsView always receives the communicator. The other fragments receive it only if the
        // layout contains them.
        songsView.setLibraryServiceCommunicator(service);
        if (nowPlaying != null) {
            nowPlaying.setLibraryServiceCommunicator(service);
        }
        if (artistsView != null) {
            artistsView.setLibraryServiceCommunicator(service);
        }
        if (albumsView != null) {
            albumsView.setLibraryServiceCommunicator(service);
        }
        if (playlistsView != null) {
            playlistsView.setLibraryServiceCommunicator(service);
        }
        if (genresView != null) {
            genresView.setLibraryServiceCommunicator(service);
        }
        if (composersView != null) {
            composersView.setLibraryServiceCommunicator(service);
        }
        if (mixesView != null) {
            mixesView.setLibraryServiceCommunicator(service);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the same keys and value types that onCreate reads. For example, a genre, artist
        // and album selection saves one name and two long ids and is restored through the genre
        // branch.
        if (selectedPlaylist != null) {
            outState.putInt(SELECTED_PLAYLIST, selectedPlaylist.getId());
        }
        if (selectedGenre != null) {
            outState.putString(SELECTED_GENRE, selectedGenre.getName());
        }
        if (selectedComposer != null) {
            outState.putString(SELECTED_COMPOSER, selectedComposer.getName());
        }
        if (selectedArtist != null) {
            outState.putLong(SELECTED_ARTIST, selectedArtist.getPersistentId());
        }
        if (selectedAlbum != null) {
            outState.putLong(SELECTED_ALBUM, selectedAlbum.getPersistentId());
        }
        // USE_SEARCH is written only while the current intent carries it as true. The artist click
        // listener sets it to false in the intent, so after such a click the restored artist is
        // looked up in the main lists.
        if (getIntent().getExtras().getBoolean(USE_SEARCH)) {
            outState.putBoolean(USE_SEARCH, true);
        }
    }

    protected NotificationType[] getInterestedNotificationTypes() {
        // Copies the static array into a list so tablet entries can be appended without changing
        // the shared array.
        List<NotificationType> interestedTypes = new ArrayList<NotificationType>(s_interestedTypes.length);
        Collections.addAll(interestedTypes, s_interestedTypes);
        // Tablets also listen for the album-loading failures matching the getAlbums requests that
        // the side-list click listeners make. The list can then hold the same type twice.
        if (DisplayInformation.isTablet(this)) {
            NotificationType[] tabletItems = {NotificationType.GET_ALBUMS_BY_ARTIST_FAILED, NotificationType.GET_SONGS_BY_ARTIST_FAILED,
                    NotificationType.GET_ALBUMS_BY_ARTIST_FOR_GENRE_FAILED, NotificationType.GET_ALBUMS_FOR_COMPOSER_FAILED,
                    NotificationType.GET_ALBUMS_BY_ARTIST_FOR_GENRE_FAILED};
            Collections.addAll(interestedTypes, tabletItems);
        }
        // Converts the list into an array sized exactly to it.
        return interestedTypes.toArray(new NotificationType[interestedTypes.size()]);
    }

    protected int getLayoutId() {
        // Default layout. A subclass can override this hook to supply a different layout.
        return R.layout.songs_view;
    }

    /**
     * Shows the genre list alone and highlights the current genre. A click then switches the genre
     * in this activity without starting a new one.
     */
    protected void setupForGenres() {
        if (genresView != null) {
            viewFragment(genresView);
            genresView.setHighLightRow(selectedGenre.getIndex());
            genresView.setOnLibraryObjectClickedListener(new MediaViewFragment.OnLibraryObjectClickedListener<Genre>() {
                public void libraryObjectClicked(Genre libraryObject) {
                    SongsViewActivity.this.setTitle(libraryObject.getName());
                    SongsViewActivity.this.selectedGenre = libraryObject;
                    songsView.setSelectedGenre(libraryObject);
                    // When the songs are not loaded yet, albums for the genre are requested
                    // through the service. The list is refreshed right away with whatever is
                    // already held, and a failure comes back as a notification.
                    if (libraryObject.getSongs() == null) {
                        service.getAlbumsForGenre(libraryObject, true);
                    }
                    genresView.setHighLightRow(libraryObject.getIndex());
                    songsView.updateListDisplay();
                }
            });
        }
    }

    protected void setupForPlaylists() {
        if (playlistsView != null) {
            viewFragment(playlistsView);
            // A non-zero parent id is looked up as a playlist and given to the list fragment. With
            // a parent id of 0, no playlist is set on it.
            if (selectedPlaylist.getParentId() != 0) {
                Playlist playlist = LibraryInformation.getInstance().getCurrentDatabase().getPlaylist(selectedPlaylist.getParentId());
                playlistsView.setSelectedPlaylist(playlist);
            }
            playlistsView.setHighLightRow(selectedPlaylist.getIndex());
            playlistsView.setOnLibraryObjectClickedListener(new MediaViewFragment.OnLibraryObjectClickedListener<Playlist>() {
                public void libraryObjectClicked(Playlist libraryObject) {
                    // Folders hold no songs of their own, so they open PlaylistsViewActivity
                    // instead. The title and selectedPlaylist stay on the current playlist for
                    // folders.
                    if (libraryObject.isFolder()) {
                        Intent showPlaylists = new Intent(SongsViewActivity.this, PlaylistsViewActivity.class);
                        showPlaylists.putExtra(SongsViewActivity.SELECTED_PLAYLIST, libraryObject.getId());
                        startActivity(showPlaylists);
                    } else {
                        SongsViewActivity.this.setTitle(libraryObject.getName());
                        SongsViewActivity.this.selectedPlaylist = libraryObject;
                        songsView.setSelectedPlaylist(libraryObject);
                        if (libraryObject.getSongs() == null) {
                            service.getSongsForPlaylist(libraryObject);
                        }
                        playlistsView.setHighLightRow(libraryObject.getIndex());
                        songsView.updateListDisplay();
                    }
                }
            });
        }
    }

    /**
     * Works like setupForPlaylists, except that the mixes list has no folder handling and every
     * click switches the selected playlist.
     */
    protected void setupForGeniusMixes() {
        if (mixesView != null) {
            viewFragment(mixesView);
            mixesView.setHighLightRow(selectedPlaylist.getIndex());
            mixesView.setOnLibraryObjectClickedListener(new MediaViewFragment.OnLibraryObjectClickedListener<Playlist>() {
                public void libraryObjectClicked(Playlist libraryObject) {
                    SongsViewActivity.this.setTitle(libraryObject.getName());
                    SongsViewActivity.this.selectedPlaylist = libraryObject;
                    songsView.setSelectedPlaylist(libraryObject);
                    if (libraryObject.getSongs() == null) {
                        service.getSongsForPlaylist(libraryObject);
                    }
                    mixesView.setHighLightRow(libraryObject.getIndex());
                    songsView.updateListDisplay();
                }
            });
        }
    }

    /**
     * Shows the composer list. A click switches the composer and requests that composer's albums
     * when its songs are not loaded.
     */
    protected void setupForComposers() {
        if (composersView != null) {
            viewFragment(composersView);
            composersView.setHighLightRow(selectedComposer.getIndex());
            composersView.setOnLibraryObjectClickedListener(new MediaViewFragment.OnLibraryObjectClickedListener<Composer>() {
                public void libraryObjectClicked(Composer libraryObject) {
                    SongsViewActivity.this.setTitle(libraryObject.getName());
                    SongsViewActivity.this.selectedComposer = libraryObject;
                    // Clears the album because it belonged to the previous composer. Otherwise
                    // songsView and handlePlayAll would still be given it as part of the new
                    // selection.
                    SongsViewActivity.this.selectedAlbum = null;
                    songsView.setSelectedAlbum(null);
                    songsView.setSelectedComposer(libraryObject);
                    if (libraryObject.getSongs() == null) {
                        service.getAlbumsForComposer(libraryObject, true);
                    }

                    composersView.setHighLightRow(libraryObject.getIndex());
                    songsView.updateListDisplay();
                }
            });
        }
    }

    /**
     * The artist list is given both the genre and the artist. Clicks switch only the artist and
     * request its albums within the unchanged selectedGenre.
     */
    protected void setupForGenreAndArtists() {
        if (artistsView != null) {
            viewFragment(artistsView);
            artistsView.setHighLightRow(selectedArtist.getIndex());
            artistsView.setSelectGenre(selectedGenre);
            artistsView.setSelectArtist(selectedArtist);
            artistsView.setOnLibraryObjectClickedListener(new MediaViewFragment.OnLibraryObjectClickedListener<Artist>() {
                public void libraryObjectClicked(Artist libraryObject) {
                    SongsViewActivity.this.setTitle(libraryObject.getName());
                    SongsViewActivity.this.selectedArtist = libraryObject;
                    // Clears the album of the previously selected artist before the new artist is
                    // applied.
                    SongsViewActivity.this.selectedAlbum = null;
                    songsView.setSelectedAlbum(null);
                    songsView.setSelectedArtist(libraryObject);
                    if (libraryObject.getSongs() == null) {
                        service.getAlbumsByArtistForGenre(selectedGenre, libraryObject, true);
                    }

                    artistsView.setHighLightRow(libraryObject.getIndex());
                    songsView.updateListDisplay();
                }
            });
        }
    }

    /**
     * When useSearch is true, selectedArtist came from the search objects. The highlight then uses
     * the index of the database artist with the same persistent id instead of the search object's
     * own index.
     */
    protected void setupForArtists(boolean useSearch) {
        if (artistsView != null) {
            viewFragment(artistsView);
            if (!useSearch) {
                artistsView.setHighLightRow(selectedArtist.getIndex());
            } else {
                artistsView.setHighLightRow(LibraryInformation.getInstance().getCurrentDatabase().getArtist(selectedArtist.getPersistentId())
                        .getIndex());
            }
            artistsView.setSelectArtist(selectedArtist);
            artistsView.setOnLibraryObjectClickedListener(new MediaViewFragment.OnLibraryObjectClickedListener<Artist>() {
                public void libraryObjectClicked(Artist libraryObject) {
                    SongsViewActivity.this.setTitle(libraryObject.getName());
                    SongsViewActivity.this.selectedArtist = libraryObject;
                    SongsViewActivity.this.selectedAlbum = null;
                    // An artist clicked here comes from the artist list, not from search, so the
                    // intent's flag is set to false. onSaveInstanceState reads that flag and will
                    // then not save USE_SEARCH.
                    getIntent().putExtra(USE_SEARCH, false);
                    songsView.setSelectedAlbum(null);
                    songsView.setSelectedArtist(libraryObject);
                    if (libraryObject.getSongs() == null) {
                        service.getAlbumsByArtist(libraryObject, true);
                    }

                    artistsView.setHighLightRow(libraryObject.getIndex());
                    songsView.updateListDisplay();
                }
            });
        }
    }

    /**
     * Mirrors setupForArtists for albums. A search-sourced album is highlighted through the
     * database album with the same persistent id, and clicks request that album's songs when they
     * are not loaded.
     */
    protected void setupForAlbums(boolean useSearch) {
        if (albumsView != null) {
            viewFragment(albumsView);
            if (useSearch) {
                albumsView.setHighLightRow(LibraryInformation.getInstance().getCurrentDatabase().getAlbum(selectedAlbum.getPersistentId())
                        .getIndex());
            } else {
                albumsView.setHighLightRow(selectedAlbum.getIndex());
            }
            albumsView.setSelectAlbum(selectedAlbum);
            albumsView.setOnLibraryObjectClickedListener(new MediaViewFragment.OnLibraryObjectClickedListener<Album>() {
                public void libraryObjectClicked(Album libraryObject) {
                    SongsViewActivity.this.setTitle(libraryObject.getName());
                    SongsViewActivity.this.selectedAlbum = libraryObject;
                    songsView.setSelectedAlbum(libraryObject);
                    if (libraryObject.getSongs() == null) {
                        service.getSongsForAlbum(libraryObject);
                    }
                    albumsView.setHighLightRow(libraryObject.getIndex());
                    songsView.updateListDisplay();
                }
            });
        }
    }

    // Removes every child of the fragment viewer except the given fragment's view
    protected void viewFragment(MediaViewFragment<?> fragment) {
        // The index advances only when a child is kept, because removeViewAt shifts the later
        // children down. For example, with children [A, B, C] and B kept: x=0 removes A, leaving
        // [B, C]; B is kept and x becomes 1; x=1 removes C. If the fragment's view is not a child,
        // every child is removed.
        View view = fragment.getView();
        int x = 0;
        while (x < fragmentViewer.getChildCount()) {
            View existing = fragmentViewer.getChildAt(x);
            if (existing != view) {
                fragmentViewer.removeViewAt(x);
            } else {
                x++;
            }
        }
    }

    /**
     * Builds the cue options from all five selection fields, the given mode and the shuffle flag,
     * passing null for the sixth argument. A failure is reported back as CUE_MUSIC_FAILED.
     */
    private void handlePlayAll(int upNextMode, boolean addShuffle) {
        CueMusicOptions options = CueMusicOptions.generateOptions(selectedPlaylist, selectedComposer, selectedGenre, selectedArtist,
                selectedAlbum, null, upNextMode, addShuffle);
        service.cueMusic(options);
    }

    /**
     * Does nothing if fragmentToRemove is null or is the same instance as fragment. Otherwise it
     * detaches it in a new transaction of its own and commits that transaction.
     */
    private void removeFragmentIfNotEqual(Fragment fragment, Fragment fragmentToRemove, FragmentTransaction transaction) {
        if (fragment != fragmentToRemove && fragmentToRemove != null) {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction removeTransaction = manager.beginTransaction();
            removeTransaction.detach(fragmentToRemove);
            removeTransaction.commit();
        }
    }

    @Override
    public void handleNotification(Notification<NotificationType> notification) {
        // THEME_UPDATED recreates the activity, which reruns onCreate with the saved selection.
        // Each failure type shows a communication error with its own message and the notification
        // body. Database switches, disconnects and rebuilds finish the activity.
        switch (notification.getType()) {
            case THEME_UPDATED:
                recreate();
                break;
            case CUE_MUSIC_FAILED:
                handleNetworkError(R.string.communication_error, R.string.failed_to_cue_music, notification.getBody());
                break;
            case GET_SONGS_BY_ARTIST_FOR_ALBUM_FAILED:
                handleNetworkError(R.string.communication_error, R.string.failed_to_get_songs_by_artist_for_album, notification.getBody());
                break;
            case GET_SONGS_FOR_ALBUM_FAILED:
                handleNetworkError(R.string.communication_error, R.string.failed_to_get_songs_for_album, notification.getBody());
                break;
            case GET_SONGS_FOR_ALBUM_BY_ARTIST_FOR_GENRE_FAILED:
                handleNetworkError(R.string.communication_error, R.string.failed_to_get_songs_for_albums_by_artist_for_genre,
                        notification.getBody());
                break;
            case GET_SONGS_BY_ARTIST_FOR_GENRE_FAILED:
                handleNetworkError(R.string.communication_error, R.string.failed_to_get_songs_by_artist_for_genre, notification.getBody());
                break;
            case GET_SONGS_FOR_GENRE_FAILED:
                handleNetworkError(R.string.communication_error, R.string.failed_to_get_songs_for_genre, notification.getBody());
                break;
            case GET_SONGS_FOR_COMPOSER_FAILED:
                handleNetworkError(R.string.communication_error, R.string.failed_to_get_songs_for_composer, notification.getBody());
                break;
            case GET_SONGS_FOR_PLAYLIST_FAILED:
                handleNetworkError(R.string.communication_error, R.string.failed_to_get_songs_for_playlist, notification.getBody());
                break;
            case GET_ALBUMS_BY_ARTIST_FAILED:
                handleNetworkError(R.string.communication_error, R.string.failed_to_get_albums_for_artist, notification.getBody());
                break;
            case GET_SONGS_BY_ARTIST_FAILED:
                handleNetworkError(R.string.communication_error, R.string.failed_to_get_songs_by_artist, notification.getBody());
                break;
            case GET_ALBUMS_BY_ARTIST_FOR_GENRE_FAILED:
                handleNetworkError(R.string.communication_error, R.string.failed_to_get_albums_by_artist_for_genre, notification.getBody());
                break;
            case GET_ALBUMS_FOR_COMPOSER_FAILED:
                handleNetworkError(R.string.communication_error, R.string.failed_to_get_albums_for_composer, notification.getBody());
                break;
            case GET_ALBUMS_BY_ARTIST_FOR_GENRE_FINISHED:
                handleNetworkError(R.string.communication_error, R.string.failed_to_get_albums_by_artist_for_genre, notification.getBody());
                break;
            case SWITCH_DATABASES:
            case DISCONNECT_IN_BACKGROUND:
            case DISCONNECT_FROM_LIBRARY:
                // Closes the activity, whose selection was resolved against the database that was
                // in use when it was created.
                finish();
                break;
            case REBUILD_CONNECTION:
                finish();
                break;
            default:
                // Do nothing
        }
    }
}
