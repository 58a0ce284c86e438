/*
 * Shows a list of albums, either every album in the current library database or those of a
 * selected composer or artist, and reacts to taps on them. onCreateView finds the item displayer,
 * wires its item and drop-down listeners and subscribes to album-loading notifications, which
 * onDestroyView removes again. Tapping an album requests its songs if they are unset and opens
 * SongsViewActivity with the current selection as extras. Drop-down actions queue the album
 * through the service with a matching up-next mode. The selection fields, set through the
 * mutators, act as filters for display, song lookup and queueing.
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
import com.ixrelin.library.ui.components.IListViewWithDropDownsItemClickListener;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.R;
import com.ixrelin.retune.SongsViewActivity;
import com.ixrelin.retune.data.Album;
import com.ixrelin.retune.data.Artist;
import com.ixrelin.retune.data.Composer;
import com.ixrelin.retune.data.CueMusicOptions;
import com.ixrelin.retune.data.Genre;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.enums.UpNextMode;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.adapters.ItemDropDownAction;

import java.util.List;

/**
 * Fragment for album selection.
 */
public class AlbumsViewFragment extends MediaViewFragment<Album> implements INotificationListener<NotificationType>
    //region Class member variables
{
    private static final String TAG = AlbumsViewFragment.class.getSimpleName();

    /**
     * Public extra key, also used by the artists fragment when it opens an activity for an artist;
     * it is the same string as the literal "selectedArtist" key used below.
     */
    public static final String SELECTED_ARTIST = "selectedArtist";

    /**
     * The same array is passed to both addListener and removeListener, so registration and removal
     * cover the same types.
     */
    private static final NotificationType[] s_interestedTypes = new NotificationType[]
    {
        NotificationType.GET_ALL_ALBUMS_FINISHED,
        NotificationType.GET_ALBUMS_BY_ARTIST_FAILED,
        NotificationType.GET_ALBUMS_BY_ARTIST_FINISHED,
        NotificationType.GET_ALBUMS_BY_ARTIST_FOR_GENRE_FINISHED,
        NotificationType.GET_ALBUMS_FOR_COMPOSER_FINISHED,
    };

    /**
     * Assigned only in onCreateView, so it is null until the view exists and setUpAlbumsView must
     * not run before then.
     */
    private ItemsDisplayer                      albumsView;

    /**
     * Only stored and returned by the accessors; nothing else in this class reads it.
     */
    private Album                               selectedAlbum;
    /**
     * Takes part in song lookup, intent extras and queueing, but not in choosing which albums are
     * listed.
     */
    private Genre                               selectedGenre;
    /**
     * When set, it takes precedence over the artist in both the album list and the song lookup.
     */
    private Composer                            selectedComposer;
    private Artist                              selectedArtist;

    /**
     * Passed through unchanged as the "useSearch" extra when the songs activity is launched.
     */
    private boolean                             useSearch = false;
    //endregion

    //region Core Fragment Functions
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view comes from the parent, so the displayer can only be looked up after this call
        // returns.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Listeners are attached before subscribing so a notification arriving immediately finds a
        // fully wired displayer.
        albumsView = (ItemsDisplayer)view.findViewById(R.id.media_displayer);

        // Setup the list view of albums
        setUpAlbumListeners();

        // Listen to notifications of interested types
        NotificationEmitter.getInstance().addListener(s_interestedTypes,this);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Unsubscribing here stops notifications from calling setUpAlbumsView on a displayer whose
        // view has been torn down.
        super.onDestroyView();

        // Remove notifications
        NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
    }
    //endregion

    //region Basefragment Functions
    @Override
    public void updateListDisplay()
    {
        // Update the display
        if(selectedComposer != null)
            setUpAlbumsView(selectedComposer.getAlbums());
        else if(selectedArtist != null)
            setUpAlbumsView(selectedArtist.getAlbums());
        else if(selectedArtist == null && LibraryInformation.getInstance().getCurrentDatabase().isAlbumsLoaded())
            setUpAlbumsView(LibraryInformation.getInstance().getCurrentDatabase().getAlbums());
    }

    /**
     * Picks the most specific song request for the current selection, then launches the songs
     * activity at once; this method does not wait for the request.
     */
    @Override
    protected void handleUnhandledLibraryObjectClicked(Album album)
    {
        // only retrieve the songs if they aren't already set
        if(album.getSongs() == null)
        {
            // Order matters: composer wins, then genre plus artist, then artist alone. For
            // example, a genre with no artist falls through to getSongsForAlbum, ignoring the
            // genre.
            if(selectedComposer != null)
                service.getSongsForAlbumForComposer(selectedComposer, album);
            else if(selectedGenre != null && selectedArtist != null)
                service.getSongsForAlbumByArtistForGenre(selectedGenre, selectedArtist, album);
            else if(selectedArtist != null)
                service.getSongsByArtistForAlbum(selectedArtist, album);
            else
                service.getSongsForAlbum(album);
        }

        // Launch songs activity
        Intent intent = new Intent(getActivity(), SongsViewActivity.class);
        // Genre and composer travel by name, while artist and album travel by persistent id.
        if(selectedGenre != null)
            intent.putExtra("selectedGenre", selectedGenre.getName());
        if(selectedComposer != null)
            intent.putExtra("selectedComposer", selectedComposer.getName());
        if(selectedArtist != null)
            intent.putExtra("selectedArtist", selectedArtist.getPersistentId());
        intent.putExtra("useSearch", useSearch);

        // but only add the album if it is not null
        if(album != null)
            intent.putExtra("selectedAlbum", album.getPersistentId());

        startActivity(intent);

    }
    //endregion

    //region Helper Functions
    private void setUpAlbumsView(List<Album> albums) { albumsView.setItems(albums, true); }
    //endregion

    //region On click listeners
    private void setUpAlbumListeners()
    {
        // Listen to item clicks
        albumsView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // Resolves the tapped row to its Album through the adapter before dispatching.
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
            {
                // get the album that was selected
                Album album = (Album) adapter.getItemAtPosition(position);

                // Do handling
                dispatchLibraryObjectClicked(album);
            }
        });

        // listen to "drop down" clicks
        albumsView.setOnListViewDropDownsItemClickListener(new IListViewWithDropDownsItemClickListener()
        {
            // The drop-down supplies the row's object and an action code; the object is assumed to
            // be an Album.
            @Override
            public void itemClicked(Object object, int action)
            {
                // Get the selected album
                Album a = (Album)object;
                // Only SHUFFLE passes shuffle as true. Unknown action codes do nothing.
                switch(action)
                {
                    case ItemDropDownAction.PLAY_ALL: // Play Now
                        handlePlayAlbum(a, UpNextMode.PLAY_NOW, false);
                        break;

                    case ItemDropDownAction.SHUFFLE: // Shuffle
                        handlePlayAlbum(a,UpNextMode.SHUFFLE,true);
                        break;

                    case ItemDropDownAction.PLAY_NEXT: // Play Next
                        handlePlayAlbum(a,UpNextMode.PLAY_NEXT,false);
                        break;

                    case ItemDropDownAction.ADD_TO_UP_NEXT: // Add to Up Next
                        handlePlayAlbum(a, UpNextMode.ADD_TO_UP_NEXT, false);
                        break;

                    case ItemDropDownAction.ADD_TO_PLAY_QUEUE: // Add to playing queue
                        handlePlayAlbum(a, UpNextMode.ADD_TO_PLAY_QUEUE, false);
                        break;

                    default:
                        break;
                }
            }
        });
    }
    //endregion

    //region Other stuff
    public void handlePlayAlbum(Album a, int upNextMode, boolean shuffle)
    {
        // Combines the current composer, genre and artist filters with the chosen album, so a
        // queued album respects the same selection used for display.
        CueMusicOptions options = CueMusicOptions.generateOptions(null,
                selectedComposer,
                selectedGenre,
                selectedArtist,
                a,
                null,
                upNextMode,
                shuffle);

        this.service.cueMusic(options);
    }
    //endregion

    //region Accessors and Mutators
    public void setSelectedArtist(Artist a) { this.selectedArtist = a; }

    /**
     * Layout that the parent's onCreateView supplies; it must contain the media_displayer view.
     */
    @Override
    public int getLayoutResId() {
        return R.layout.albums_fragment;
    }

    /**
     * The mutators only store values and do not refresh the list; updateListDisplay or a matching
     * notification redraws it.
     */
    public void setSelectAlbum(Album album) { this.selectedAlbum = album; }
    public Album getSelectAlbum()           { return this.selectedAlbum; }

    public void setSelectedGenre(Genre g) { this.selectedGenre = g; }
    public Genre getSelectedGenre() { return this.selectedGenre; }

    public void setSelectedComposer(Composer c) { this.selectedComposer = c; }
    public Composer getSelectedComposer() { return this.selectedComposer; }

    public boolean getUseSearch() { return this.useSearch; }
    public void setUseSearch(boolean useSearch) { this.useSearch = useSearch; }
    //endregion

    //region Implementation of INotificationListener
    @Override
    public void handleNotification(Notification<NotificationType> notification)
    {
        // The body's type depends on the notification: a list of albums, an Artist or a Composer.
        switch(notification.getType())
        {
            // Only shown when no artist or composer is selected; otherwise this fragment keeps its
            // filtered list.
            case GET_ALL_ALBUMS_FINISHED:
                // The full album list replaces the view only when no artist or composer is selected.
                if(this.selectedArtist == null && this.selectedComposer == null)
                    setUpAlbumsView((List<Album>)notification.getBody());
                break;

            // Both artist notifications are handled the same way: refresh from the artist's
            // albums.
            case GET_ALBUMS_BY_ARTIST_FOR_GENRE_FINISHED:
            case GET_ALBUMS_BY_ARTIST_FINISHED:
            {
                // Uses reference equality, so albums loaded for a different Artist object are
                // ignored even if it describes the same artist.
                Artist a = (Artist)notification.getBody();
                if(a == selectedArtist)
                    setUpAlbumsView(a.getAlbums());

                break;
            }

            case GET_ALBUMS_FOR_COMPOSER_FINISHED:
            {
                // Same reference check as for artists, so only the selected composer's result
                // refreshes the list.
                Composer c = (Composer)notification.getBody();
                if(c == selectedComposer)
                    setUpAlbumsView(c.getAlbums());

                break;
            }

            // GET_ALBUMS_BY_ARTIST_FAILED also ends up here and leaves the list unchanged.
            default:
                break;
        }
    }
    //endregion
}
